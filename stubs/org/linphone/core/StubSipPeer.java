// Stand-in for the org.linphone.core SDK: the remote side of calls, for tests (our own code, no media, no network).
package org.linphone.core;

/**
 * Test hook, not part of the SDK: plays the far end of calls made with the stand-in core. Each
 * method queues the resulting state changes on the main looper, like the core does; idle the
 * looper to see them. Methods return 0 when the action applies and -1 when the call is not in a
 * state that allows it.
 */
public final class StubSipPeer {
    private StubSipPeer() {
    }

    /**
     * A call arrives from fromUri: the new call (direction Incoming) is in the core's call list at
     * once and listeners are told onCallCreated, onFirstCallStarted when it is the only call, and
     * IncomingReceived. Returns null when fromUri is not a SIP address or the core already has
     * its maximum number of calls.
     */
    public static Call incomingCall(Core core, String fromUri) {
        return ((CoreImpl) core).receiveCall(fromUri);
    }

    /** The callee picks up an outgoing call: Connected, then StreamsRunning. */
    public static int answer(Call call) {
        return ((CallImpl) call).answeredByPeer();
    }

    /**
     * The far end refuses a call before it is answered: an outgoing call goes Error then Released
     * with a Declined log; an incoming call (the caller gives up) goes End then Released with a
     * Missed log.
     */
    public static int decline(Call call) {
        return ((CallImpl) call).declinedByPeer();
    }

    /**
     * The far end hangs up: End then Released. The log is Success for an answered call, Missed
     * for an unanswered incoming call and Declined for an unanswered outgoing call.
     */
    public static int hangUp(Call call) {
        return ((CallImpl) call).hungUpByPeer();
    }

    /** Where a transfer sent the far end of the call (a SIP URI), or null when none did. */
    public static String referredTo(Call call) {
        return ((CallImpl) call).referredTo();
    }

    /** The touch tones the far end heard on the call, in order ("" for none). */
    public static String dtmfsReceived(Call call) {
        return ((CallImpl) call).dtmfsReceived();
    }
}
