/*
 * Binds the library's call service to this app's call screen by returning CallScreenActivity as
 * the call screen activity class that the base service asks for.
 */
package com.welsanor.frsipmobile.call;

import com.welsanor.call.FrsipCallScreenActivity;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsipmobile.activities.CallScreenActivity;

public final class CallService extends FrsipCallService {
    @Override
    public Class<? extends FrsipCallScreenActivity> getCallScreenActivityClass() {
        return CallScreenActivity.class;
    }
}
