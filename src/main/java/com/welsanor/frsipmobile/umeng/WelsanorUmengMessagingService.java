/*
 * Supplies the library's Umeng push handler with this app's service classes through four
 * overridden getters, so pushes are handled by the app's own service subclasses.
 */
package com.welsanor.frsipmobile.umeng;

import com.welsanor.frsipmobile.messaging.MessagingJobService;
import com.welsanor.frsipmobile.messaging.MessagingService;
import com.welsanor.frsipmobile.services.WelsanorMobileJobService;
import com.welsanor.frsipmobile.services.WelsanorMobileService;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.umeng.RootUmengMessagingService;

import org.linphone.RootJobService;
import org.linphone.RootService;

/**
 * Maps each service the library's Umeng push handler asks for to this app's own service classes.
 */
public final class WelsanorUmengMessagingService extends RootUmengMessagingService {

    @Override
    public Class<? extends RootService> getRootServiceClass() {
        return WelsanorMobileService.class;
    }

    @Override
    public Class<? extends FrsipMessagingJobService> getJobServiceClass() {
        // The getters come in two pairs, a job service and a plain service each: one pair for the
        // RootService family, one for the messaging family.
        return MessagingJobService.class;
    }

    @Override
    public Class<? extends RootJobService> getRootJobServiceClass() {
        return WelsanorMobileJobService.class;
    }

    @Override
    public Class<? extends FrsipMessagingService> getMessagingServiceClass() {
        return MessagingService.class;
    }
}
