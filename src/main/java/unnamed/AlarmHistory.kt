package unnamed

/**
 * One alarm of the building management system, as the alarm history lists it.
 */
data class AlarmHistory(
    val id: String,
    val time: String,
    val alertCode: String,
    val category: String,
    val operationCode: String,
    val alarmConfigId: String,
    val description: String,
    val isMissed: Boolean
)
