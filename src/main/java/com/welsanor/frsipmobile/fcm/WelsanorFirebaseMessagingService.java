/*
 * Maps the library's Firebase messaging service onto this app's service classes. The messaging,
 * push-to-talk and root service classes are returned on every platform version. The two job
 * service classes depend on the running Android version.
 */
package com.welsanor.frsipmobile.fcm;

import android.os.Build;

import com.welsanor.fcm.RootFirebaseMessagingService;
import com.welsanor.frsipmobile.messaging.MessagingJobService;
import com.welsanor.frsipmobile.messaging.MessagingService;
import com.welsanor.frsipmobile.services.WelsanorMobileJobService;
import com.welsanor.frsipmobile.services.WelsanorMobileService;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.pushtotalk.services.PushToTalkService;

import org.linphone.RootJobService;
import org.linphone.RootService;

public final class WelsanorFirebaseMessagingService extends
        RootFirebaseMessagingService {

    @Override
    public Class<? extends FrsipMessagingService> getMessagingServiceClass() {
        return MessagingService.class;
    }

    @Override
    public Class<? extends PushToTalkService> getPushToTalkServiceClass() {
        // Returns the library's PushToTalkService class itself rather than an app subclass.
        return PushToTalkService.class;
    }

    @Override
    public Class<? extends RootService> getRootServiceClass() {
        return WelsanorMobileService.class;
    }

    @Override
    public Class<? extends RootJobService> getRootJobServiceClass() {
        // Job service classes are returned only on Android 8.0 (API 26, VERSION_CODES.O) and
        // later. For example, SDK_INT 25 yields null and SDK_INT 26 yields
        // WelsanorMobileJobService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WelsanorMobileJobService.class;
        } else {
            return null;
        }
    }

    @Override
    public Class<? extends FrsipMessagingJobService> getMessagingJobServiceClass() {
        // Same version gate as getRootJobServiceClass: MessagingJobService on API 26 or newer,
        // null otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return MessagingJobService.class;
        } else {
            return null;
        }
    }
}
