package unnamed

import com.welsanor.messaging.v2.data.MessageDetails

/**
 * Base of the view models of a conversation's message list: the rows of the list look up the
 * message another one replies to through [findMessageById].
 */
abstract class ChatViewModel : BaseViewModel() {

    /** The loaded message with the id; null when it is not among those loaded. */
    abstract fun findMessageById(id: String): MessageDetails?
}
