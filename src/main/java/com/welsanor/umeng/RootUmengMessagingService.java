/*
 * Builds the handler that UmengMessagingService passes each push's custom data to. Because that
 * service calls getMessageHandler once per received message, each message gets a new
 * DefaultPushMessageHandler. The handler's config takes its service classes from the four abstract
 * getters that subclasses implement. On devices with push support, alert and cancel events go to
 * showAlert and cancelAlert. Subclasses can override those two methods, and by default they only
 * log.
 */
package com.welsanor.umeng;

import android.app.Application;

import com.welsanor.frsiplibrary.umeng.UmengMessagingService;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;

import org.json.JSONObject;
import org.linphone.RootJobService;
import org.linphone.RootService;

import unnamed.DeviceUtils;
import unnamed.Logger;
import unnamed.PushListener;
import unnamed.PushServiceConfig;
import unnamed.DefaultPushMessageHandler;
import unnamed.PushMessageHandler;

public abstract class RootUmengMessagingService
    extends UmengMessagingService {

    @Override
    public PushMessageHandler getMessageHandler() {
        Application application = getApplication();
        // The anonymous config calls the outer getters each time one of its methods is called. The
        // classes are not captured when the config is built.
        PushServiceConfig config = new PushServiceConfig() {
            @Override
            public boolean isEnabled() {
                // Push is always reported as enabled. The logged-in check has already run in
                // UmengMessagingService.onMessage before this handler is requested.
                return true;
            }

            @Override
            public Class<? extends FrsipMessagingService> getMessagingService() {
                return RootUmengMessagingService.this.getMessagingServiceClass();
            }

            @Override
            public Class<? extends RootJobService> getRootJobService() {
                return getRootJobServiceClass();
            }

            @Override
            public Class<? extends FrsipMessagingJobService> getMessagingJobService() {
                return getJobServiceClass();
            }

            @Override
            public Class<? extends RootService> getRootService() {
                return getRootServiceClass();
            }
        };
        DefaultPushMessageHandler pushHandler = new DefaultPushMessageHandler(this, application, config);

        // Only devices that DeviceUtils reports as having push support get an alert listener. On
        // other devices none is attached.
        if (DeviceUtils.hasPushSupport()) {
            // Each alert and cancel event is forwarded with its JSON unchanged to the overridable
            // methods below.
            pushHandler.setAlertListener(new PushListener() {
                @Override
                public void onAlert(JSONObject jsonObj) {
                    showAlert(jsonObj);

                }

                @Override
                public void onCancelAlert(JSONObject jsonObj) {
                    cancelAlert(jsonObj);
                }
            });
        }

        return pushHandler;
    }

    public abstract Class<? extends RootService> getRootServiceClass();

    public abstract Class<? extends FrsipMessagingJobService> getJobServiceClass();

    public abstract Class<? extends RootJobService> getRootJobServiceClass();

    public abstract Class<? extends FrsipMessagingService> getMessagingServiceClass();

    /**
     * The default only logs the call and ignores the JSON, as cancelAlert does.
     */
    public void showAlert(JSONObject jsonObj) {
        Logger.log("RootUmengMessagingService -> showAlert");
    }

    public void cancelAlert(JSONObject jsonObj) {
        Logger.log("RootUmengMessagingService -> cancelAlert");
    }
}
