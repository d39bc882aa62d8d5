// Stand-in for the org.linphone.core SDK: the history record of one call (our own code, no media, no network).
package org.linphone.core;

/** Created with its call; the duration follows the call and the status is fixed when it ends. */
final class CallLogImpl implements CallLog {
    private final CallImpl call;
    private final String callId;
    private final Address from;
    private final Address to;
    private final long startDate;
    private volatile Call.Status status = Call.Status.Success;

    CallLogImpl(CallImpl call, String callId, Address from, Address to, long startDate) {
        this.call = call;
        this.callId = callId;
        this.from = from;
        this.to = to;
        this.startDate = startDate;
    }

    void setStatus(Call.Status status) {
        this.status = status;
    }

    @Override
    public String getCallId() {
        return callId;
    }

    @Override
    public Call.Dir getDir() {
        return call.getDir();
    }

    @Override
    public int getDuration() {
        return call.getDuration();
    }

    @Override
    public Address getFromAddress() {
        return from;
    }

    @Override
    public long getStartDate() {
        return startDate;
    }

    @Override
    public Call.Status getStatus() {
        return status;
    }

    @Override
    public Address getToAddress() {
        return to;
    }
}
