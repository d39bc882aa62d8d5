package unnamed

/**
 * One row of the call history (table tbName): who called whom, when, how long and how it ended.
 * Dates are text in DateFormatter's sortable form; owner is the profile the call belongs to.
 */
data class CallRecord(
    val callId: String,
    val timeStamp: String,
    val owner: String,
    val callDuration: Int,
    val fromUri: String,
    val fromDisplayName: String,
    val fromDomain: String,
    val toUri: String,
    val toDisplayName: String,
    val toDomain: String,
    val callDirection: String,
    val callStatus: String,
    val startDate: String,
    val number: String,
    val videoCall: Boolean
)
