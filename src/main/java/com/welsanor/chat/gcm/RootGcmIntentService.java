/*
 * Builds the push handler for pushes started as a plain service, and supplies the push
 * configuration both GCM services share: the service classes come from the running
 * RootApplication, while push-to-talk is the library's fixed service.
 */
package com.welsanor.chat.gcm;

import com.welsanor.frsiplibrary.gcm.FrsipGcmIntentService;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.pushtotalk.services.PushToTalkService;

import org.linphone.RootApplication;
import org.linphone.RootJobService;
import org.linphone.RootService;

import unnamed.PushActionBase;
import unnamed.PushActionHandler;
import unnamed.PushConfig;

/**
 * Carries out legacy GCM pushes with the services the application names.
 */
public class RootGcmIntentService extends FrsipGcmIntentService {

    @Override
    public PushActionBase createMessagingHelper() {
        // The application must be a RootApplication; any other class fails this cast.
        return new PushActionHandler(this, getApplication(), pushConfigOf((RootApplication) getApplication()));
    }

    /**
     * The application's services, started through their job services.
     */
    public static PushConfig pushConfigOf(final RootApplication application) {
        // The getters ask the application each time they are called, so the config follows what
        // the application returns at that moment.
        return new PushConfig() {
            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public Class<? extends RootService> getRootServiceClass() {
                return application.getRootServiceClass();
            }

            @Override
            public Class<? extends RootJobService> getRootJobServiceClass() {
                return application.getRootJobServiceClass();
            }

            @Override
            public Class<? extends FrsipMessagingService> getMessagingServiceClass() {
                return application.getMessagingServiceClass();
            }

            @Override
            public Class<? extends FrsipMessagingJobService> getMessagingJobServiceClass() {
                // The messaging job service class comes from the application's getJobServiceClass.
                return application.getJobServiceClass();
            }

            @Override
            public Class<? extends PushToTalkService> getPushToTalkServiceClass() {
                // The one service the application does not name.
                return PushToTalkService.class;
            }
        };
    }
}
