/*
 * Configures the shared application for this app with a fixed set of feature switches. Chat,
 * video, conference, presence, file transfer and call history are on, and the rest are off. It
 * also names the app's activities, services and notification icon. onCreate runs the base start-up
 * first and then migrates stored credentials through ServerAddressResolver. The job service
 * getters depend on the Android version, and getBuildFlavor picks its string from the version and
 * CallActions.
 */
package com.welsanor.frsipmobile.application;

import android.app.Activity;
import android.app.Service;
import android.os.Build;

import com.welsanor.call.FrsipCallScreenActivity;
import com.welsanor.call.CallActions;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsipMobile.R;
import com.welsanor.frsiplibrary.push.FrsipNotificationService;
import com.welsanor.frsipmobile.activities.CallScreenActivity;
import com.welsanor.frsipmobile.activities.MainActivity;
import com.welsanor.frsipmobile.call.CallService;
import com.welsanor.frsipmobile.login.LoginActivity;
import com.welsanor.frsipmobile.messaging.MessagingJobService;
import com.welsanor.frsipmobile.messaging.MessagingService;
import com.welsanor.frsipmobile.provider.FrsipMobileFileProvider;
import com.welsanor.frsipmobile.services.WelsanorMobileJobService;
import com.welsanor.frsipmobile.services.WelsanorMobileService;
import com.welsanor.frsipmobile.services.WelsanorNotificationService;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.messaging.v2.message.list.MessageListActivity;
import com.welsanor.push.GlobalMessagingService;

import org.linphone.RootApplication;
import org.linphone.RootJobService;
import org.linphone.RootService;
import org.linphone.setup.RootLoginActivity;

import unnamed.ServerAddressResolver;

public class WelsanorMobileApplication extends RootApplication {

    @Override
    public boolean isChatEnabled() {
        return true;
    }

    @Override
    public boolean isVideoCallEnabled() {
        return true;
    }

    @Override
    public boolean isVoicemailEnabled() {
        return false;
    }

    @Override
    public boolean isConferenceEnabled() {
        return true;
    }

    @Override
    public boolean isPresenceEnabled() {
        return true;
    }

    @Override
    public boolean isFileTransferEnabled() {
        return true;
    }

    @Override
    public boolean isScreenShareEnabled() {
        return false;
    }

    @Override
    public boolean isCallHistoryEnabled() {
        return true;
    }

    @Override
    public boolean isContactsSyncEnabled() {
        return false;
    }

    @Override
    public boolean isPushEnabled() {
        return false;
    }

    @Override
    public boolean isAutoAnswerEnabled() {
        return false;
    }

    @Override
    public boolean isGroupChatEnabled() {
        return false;
    }

    @Override
    public boolean isDndEnabled() {
        return false;
    }

    @Override
    public boolean isSecureCallEnabled() {
        return false;
    }

    @Override
    public boolean isTransferEnabled() {
        return false;
    }

    @Override
    public Class<? extends FrsipCallScreenActivity> getCallScreenActivityClass() {
        return CallScreenActivity.class;
    }

    @Override
    public Class<? extends FrsipCallService> getCallServiceClass() {
        return CallService.class;
    }

    @Override
    public Class<? extends MessageListActivity> getMessageListActivityClass() {
        return MessageListActivity.class;
    }

    @Override
    public Class<? extends Service> getForegroundServiceClass() {
        // The foreground service is GlobalMessagingService from the push package, not one of this
        // app's own service classes.
        return GlobalMessagingService.class;
    }

    @Override
    public Class<? extends RootJobService> getRootJobServiceClass() {
        // A job service class is given only from Android 8.0 (API 26, VERSION_CODES.O) up; on
        // older versions this returns null, so no job service is named there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WelsanorMobileJobService.class;
        } else {
            return null;
        }
    }

    @Override
    public Class<? extends FrsipNotificationService> getNotificationServiceClass() {
        return WelsanorNotificationService.class;
    }

    @Override
    public Class<? extends RootService> getRootServiceClass() {
        return WelsanorMobileService.class;
    }

    @Override
    public int getAppIconRes() {
        return R.drawable.ic_stat_notification_icon_good;
    }

    @Override
    public Class<? extends FrsipMessagingJobService> getJobServiceClass() {
        // Uses the same version check as getRootJobServiceClass, here for the messaging job
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return MessagingJobService.class;
        }
        return null;
    }

    @Override
    public String getBrandName() {
        // The brand name is the package of FrsipMobileFileProvider, here
        // "com.welsanor.frsipmobile.provider". Moving that class to another package changes the
        // value.
        return FrsipMobileFileProvider.class.getPackage().getName();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate so the base application is set up before credentials are
        // migrated, with this application as the context.
        ServerAddressResolver.INSTANCE.migrateCredentials(this);
    }

    @Override
    public Class<? extends FrsipMessagingService> getMessagingServiceClass() {
        return MessagingService.class;
    }

    @Override
    public Class<? extends RootLoginActivity> getLoginActivityClass() {
        return LoginActivity.class;
    }

    @Override
    public int getNotificationId() {
        // Returns the same drawable resource id as getAppIconRes, and that int is used as the
        // notification id as it is.
        return R.drawable.ic_stat_notification_icon_good;
    }

    @Override
    public Class<? extends Activity> getSplashActivityClass() {
        // The application names MainActivity as its splash class, while MainActivity itself names
        // SplashActivity.
        return MainActivity.class;
    }

    @Override
    public String getBuildFlavor() {
        // The flavour is "frSIP-Mobile/DVC-3.2.0" only on Android 10 (API 29) or lower when
        // CallActions.isDvcCompatible() is true. For example, API 30 always gives "frSIP-Mobile".
        return Build.VERSION.SDK_INT <= 29 && CallActions.isDvcCompatible() ? "frSIP-Mobile/DVC-3.2.0" : "frSIP-Mobile";
    }

}
