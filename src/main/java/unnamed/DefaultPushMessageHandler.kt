/*
 * Adapts a PushServiceConfig to the PushConfig that PushActionHandler expects, and forwards each
 * push's data map and the alert listener to that handler.
 */
package unnamed

import android.app.Application
import android.content.Context
import com.welsanor.messaging.services.FrsipMessagingJobService
import com.welsanor.messaging.services.FrsipMessagingService
import com.welsanor.pushtotalk.services.PushToTalkService
import org.linphone.RootJobService
import org.linphone.RootService

/**
 * Carries out an Umeng push as an FCM push is carried out, with the services of the config.
 */
class DefaultPushMessageHandler(context: Context, application: Application, config: PushServiceConfig) : PushMessageHandler {

    /**
     * Each getter reads config on every call, so the handler sees the config's current values
     * rather than a copy made here; only the push-to-talk service is fixed rather than taken from
     * config.
     */
    private val actions = PushActionHandler(context, application, object : PushConfig {
        override fun isEnabled(): Boolean = config.isEnabled

        override fun getRootServiceClass(): Class<out RootService> = config.rootService

        override fun getRootJobServiceClass(): Class<out RootJobService> = config.rootJobService

        override fun getMessagingServiceClass(): Class<out FrsipMessagingService> = config.messagingService

        override fun getMessagingJobServiceClass(): Class<out FrsipMessagingJobService> = config.messagingJobService

        override fun getPushToTalkServiceClass(): Class<out PushToTalkService> = PushToTalkService::class.java
    })

    fun setAlertListener(listener: PushListener) {
        actions.setPushListener(listener)
    }

    override fun handleMessage(data: Map<String, String>) {
        // No filtering happens here; every map goes to PushActionHandler unchanged.
        actions.handleMessage(data)
    }
}
