/*
 * Points the library's more-calls screen at this app's CallService, so the call service class it
 * asks for resolves to the app subclass.
 */
package com.welsanor.frsipmobile.call.more;

import com.welsanor.call.more.RootMoreCallsActivity;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsipmobile.call.CallService;

public final class MoreCallsActivity extends RootMoreCallsActivity {

    @Override
    public Class<? extends FrsipCallService> getCallServiceClass() {
        return CallService.class;
    }
}
