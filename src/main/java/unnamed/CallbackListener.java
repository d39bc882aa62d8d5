/*
 * Receives the SIP engine's call-state and subscription-state changes, with the Core that raised
 * them, as the call manager forwards each one.
 */
package unnamed;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Event;
import org.linphone.core.SubscriptionState;

/**
 * The host's view of SIP engine events that the call manager passes on as they come.
 */
public interface CallbackListener {
    void onCallStateChanged(Core core, Call call, Call.State state, String message);

    void onSubscriptionStateChanged(Core core, Event event, SubscriptionState state);
}
