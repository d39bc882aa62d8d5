package unnamed

/**
 * A user id as shown to people: an SMS user's id ("sms_85291234567") without its "sms_" prefix.
 */
fun String.av10toUrl(): String = AppSettings.fromSmsKey(this)
