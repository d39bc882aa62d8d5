/*
 * Tells ServiceConfigBase which service classes the app runs. The messaging, push-to-talk and root
 * service getters always return fixed classes. The two job-service getters return a class only on
 * API level O (26) and above, and null on older devices, so callers must cope with null there.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.welsanor.frsipmobile.messaging.MessagingJobService;
import com.welsanor.frsipmobile.messaging.MessagingService;
import com.welsanor.frsipmobile.services.WelsanorMobileJobService;
import com.welsanor.frsipmobile.services.WelsanorMobileService;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.pushtotalk.services.PushToTalkService;

import org.linphone.RootJobService;
import org.linphone.RootService;

/**
 * Supplies the service classes used by the app.
 */
public final class FrsipServiceConfig extends ServiceConfigBase {
    public FrsipServiceConfig(
        Context context,
        Application application
    ) {
        // Java requires the superclass call first, so the null checks on context and application
        // run only after the superclass constructor has already received the values; either null
        // argument then throws.
        super(context, application);

        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(application, "application");
    }

    @Override
    public Class<? extends FrsipMessagingJobService> getMessagingJobServiceClass() {
        // Returns null below API 26, for example on API 25; the same rule applies to
        // getJobServiceClass.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? MessagingJobService.class : null;
    }

    @Override
    public Class<? extends FrsipMessagingService> getMessagingServiceClass() {
        return MessagingService.class;
    }

    @Override
    public Class<? extends PushToTalkService> getPushToTalkServiceClass() {
        // Returns the PushToTalkService base class itself rather than a subclass.
        return PushToTalkService.class;
    }

    @Override
    public Class<? extends RootJobService> getJobServiceClass() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WelsanorMobileJobService.class : null;
    }

    @Override
    public Class<? extends RootService> getServiceClass() {
        return WelsanorMobileService.class;
    }
}
