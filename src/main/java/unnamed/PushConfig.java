/*
 * Lets the hosting app name the concrete subclass for each service role, so push handling starts
 * the right class. The roles are the root SIP service, its job service, messaging, its job
 * service, and push-to-talk.
 */
package unnamed;

import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.pushtotalk.services.PushToTalkService;

import org.linphone.RootJobService;
import org.linphone.RootService;

/**
 * The app's services that a push starts. isEnabled: the SIP service is started in the foreground
 * straight away (the legacy way) rather than through its job service.
 */
public interface PushConfig {
    boolean isEnabled();

    Class<? extends RootService> getRootServiceClass();

    Class<? extends RootJobService> getRootJobServiceClass();

    Class<? extends FrsipMessagingService> getMessagingServiceClass();

    Class<? extends FrsipMessagingJobService> getMessagingJobServiceClass();

    Class<? extends PushToTalkService> getPushToTalkServiceClass();
}
