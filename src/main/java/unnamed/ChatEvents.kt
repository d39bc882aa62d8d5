/*
 * Two plain EventBus payloads, each naming the conversation by its uid; MessageEvent also names
 * the message.
 */
package unnamed

/**
 * Chat events handed through the EventBus to the chat screens that are open: a message of the
 * conversation [conversationUid] arrived ([MessageEvent]), or the conversation changed
 * ([UpdateEvent]).
 */
class MessageEvent(val conversationUid: Long, val messageId: String)

class UpdateEvent(val conversationUid: Long)
