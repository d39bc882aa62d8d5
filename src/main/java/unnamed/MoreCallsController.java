/*
 * Static actions behind the cards of the more-calls list, each a thin wrapper over the SIP
 * engine's Call and Core. CallListener reports which card was pressed by its position, and these
 * methods act on a Call. No method keeps any state between calls.
 */
package unnamed;

import android.content.Context;

import com.welsanor.call.CallActions;
import com.welsanor.call.CallManager;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Reason;

/**
 * What the cards of the more-calls list do to their call: bring it to the front, hold or resume
 * it, merge the calls into a conference, answer, decline or hang up.
 */
public final class MoreCallsController {

    /**
     * The buttons of a card, by the card's position in the list.
     */
    public interface CallListener {
        void onItemClicked(int position);

        void onHoldClicked(int position);

        void onTransferClicked(int position);

        void onMergeClicked(int position);

        void onEndCallClicked(int position);

        void onAnswerClicked(int position);

        void onDeclineClicked(int position);
    }

    private MoreCallsController() {
    }

    /**
     * Makes the call the one talked in: a held call is resumed (the engine holds the others).
     */
    public static void select(Core core, Call call) {
        // A call that is already running is left as it is.
        if (CallManager.isCallOnHold(core, call)) {
            call.resume();
        }
    }

    /**
     * Holds a running call, resumes a held one.
     */
    public static void toggleHold(Core core, Call call) {
        // A call that is neither held nor active, such as one still ringing, is not changed.
        if (CallManager.isCallOnHold(core, call)) {
            call.resume();
        } else if (CallManager.isCallActive(call)) {
            call.pause();
        }
    }

    /**
     * All calls into one conference. A call that can't be merged (video) stays out.
     */
    public static boolean merge(Core core, Call call) {
        if (CallActions.isMergeDisabled(call)) {
            return false;
        }
        // enterConference reports success as 0. Any other result, or a call for which merging is
        // disabled, gives false.
        return CallActions.enterConference(core) == 0;
    }

    public static void answer(Context context, Call call) {
        // Answering goes through startCallAfterGsmCheck instead of accepting the call directly on
        // the Call object.
        CallManager.startCallAfterGsmCheck(context, call, null);
    }

    public static void decline(Call call) {
        call.decline(Reason.Declined);
    }

    public static void end(Call call) {
        call.terminate();
    }
}
