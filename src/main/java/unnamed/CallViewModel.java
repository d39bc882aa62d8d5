/*
 * Holds a call screen's service reference in a ViewModel so it outlives recreation. The screen
 * sets it on connect and clears it on loss, so every getter result may be null.
 */
package unnamed;

import androidx.lifecycle.ViewModel;

import com.welsanor.call.service.FrsipCallService;

/**
 * Keeps a call screen's bound call service across configuration changes. Null until the service
 * is connected, and again after it is lost.
 */
public class CallViewModel extends ViewModel {

    private FrsipCallService callService;

    public FrsipCallService getCallService() {
        return callService;
    }

    public void setCallService(FrsipCallService callService) {
        this.callService = callService;
    }

    public void clearCallService() {
        callService = null;
    }
}
