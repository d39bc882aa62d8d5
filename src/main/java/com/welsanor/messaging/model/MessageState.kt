/*
 * The numbers are stored, so they must keep their values. They do not follow the delivery order:
 * Failed (3) lies between ReceivedByRemote (2) and ReadByRemote (4).
 */
package com.welsanor.messaging.model

/**
 * Delivery state of a message, stored as [value] in the message's state column. An outgoing
 * message starts [Idle], becomes [Sent] when the server has it, then [ReceivedByRemote] and
 * [ReadByRemote] as the recipients report it; [Failed] when it could not be sent. Received
 * messages stay [Idle].
 */
enum class MessageState(val value: Int) {
    Idle(0),
    Sent(1),
    ReceivedByRemote(2),
    Failed(3),
    ReadByRemote(4);

    companion object {
        @JvmStatic
        fun from(value: Int): MessageState = when (value) {
            0 -> Idle
            1 -> Sent
            2 -> ReceivedByRemote
            3 -> Failed
            4 -> ReadByRemote
            else -> throw NoWhenBranchMatchedException("No message state $value")
        }
    }
}
