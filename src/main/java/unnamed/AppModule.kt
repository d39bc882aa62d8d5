/*
 * Each provider hands out a singleton from its class's getInstance and the module keeps nothing
 * itself. AppComponent's lazy properties are what make the first two fetched only once.
 */
package unnamed

import android.app.Application
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.v2.data.source.MessageRepository

/**
 * Builds the application-wide objects of the chat.
 */
class AppModule(private val application: Application) {

    fun provideRequestManager(): RequestManager = RequestManager.getInstance(application)

    fun provideMessaging(): Messaging = Messaging.getInstance()

    fun provideMessageRepository(): MessageRepository = MessageRepository.getInstance(application)
}
