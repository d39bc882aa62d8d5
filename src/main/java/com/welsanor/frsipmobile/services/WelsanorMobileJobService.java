package com.welsanor.frsipmobile.services;

import org.linphone.RootJobService;
import org.linphone.RootService;

public final class WelsanorMobileJobService extends RootJobService {
    @Override
    public Class<? extends RootService> getServiceClass() {
        // The job service restarts WelsanorMobileService, so this must stay in step with
        // WelsanorMobileService.getServiceClass().
        return WelsanorMobileService.class;
    }
}
