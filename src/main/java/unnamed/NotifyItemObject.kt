package unnamed

/**
 * What changed in a row of the message list (a RecyclerView payload): [type] 1 is the transfer
 * progress (an Int percentage), 2 a file's transfer or a voice clip's playing running (Boolean),
 * 3 the delivery status of the selected message (its MsgStatus, null to clear).
 */
class NotifyItemObject(val type: Int, val value: Any?)
