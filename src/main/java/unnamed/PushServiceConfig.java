/*
 * Names the root SIP, root job, messaging and messaging job service classes, with no push-to-talk
 * entry.
 */
package unnamed;

import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;

import org.linphone.RootJobService;
import org.linphone.RootService;

/**
 * The app's services that an Umeng push starts; isEnabled as in {@link PushConfig}.
 */
public interface PushServiceConfig {
    boolean isEnabled();

    Class<? extends FrsipMessagingService> getMessagingService();

    Class<? extends RootJobService> getRootJobService();

    Class<? extends FrsipMessagingJobService> getMessagingJobService();

    Class<? extends RootService> getRootService();
}
