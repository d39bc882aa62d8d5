/*
 * Holds the chat's shared objects and asks AppModule for each of them. requestManager and
 * messaging are built on first read and then kept. messageRepository is not cached, so each read
 * calls the module again.
 */
package unnamed

import android.app.Application
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.data.source.MessageRepository

/**
 * The application-wide objects of the chat, built by [module] when first used.
 */
class AppComponent(val application: Application, private val module: AppModule) {

    val requestManager: RequestManager by lazy { module.provideRequestManager() }

    val messaging: Messaging by lazy { module.provideMessaging() }

    /** The repository of the profile signed in now. */
    val messageRepository: MessageRepository
        get() = module.provideMessageRepository()
}
