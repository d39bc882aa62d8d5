/*
 * A subclass supplies the platform work behind each hook. handleMessage only picks which hook the
 * push's fcmType leads to, and turns the data map into a JSONObject for the alarm and alert hooks.
 */
package unnamed

import org.json.JSONObject

/**
 * What a push asks the app to do, read from its data: the "fcmType" key names the job ("call":
 * start the SIP service for the account in "sipAccount"; "im": start messaging and notify the
 * message; "ptt": start push-to-talk; "announcement"; "bms": a building alarm; "alert" /
 * "cancelAlert"; "badge": the count in "count"); a push without a type shows its "message".
 */
abstract class PushActionBase {

    fun handleMessage(data: Map<String, String>) {
        Logger.info("push received: %s", data["fcmType"])
        // A missing fcmType falls through to else, like any value not listed.
        when (data["fcmType"]) {
            "call" -> startSipService(data["sipAccount"].orEmpty())
            "im" -> {
                startMessagingService()
                showMessageNotification(data)
            }
            "ptt" -> startPushToTalk()
            "announcement" -> showAnnouncement(data)
            "bms" -> showBmsAlarm(JSONObject(data))
            "alert" -> onJsonMessage(JSONObject(data))
            "cancelAlert" -> onJsonData(JSONObject(data))
            "badge" -> updateBadgeCount(data["count"]?.toIntOrNull() ?: 0)
            else -> data["message"]?.let { showTextNotification(it) } ?: Logger.warn("push with nothing to do: %s", data.keys)
        }
    }

    abstract fun startSipService(sipAccount: String)

    abstract fun startMessagingService()

    abstract fun startPushToTalk()

    /**
     * An alert to show.
     */
    abstract fun onJsonMessage(jsonObj: JSONObject)

    /**
     * An alert to take away.
     */
    abstract fun onJsonData(jsonObj: JSONObject)

    abstract fun showAnnouncement(data: Map<String, String>)

    abstract fun showBmsAlarm(jsonObj: JSONObject)

    abstract fun showMessageNotification(map: Map<String, String>)

    abstract fun showTextNotification(message: String)

    abstract fun updateBadgeCount(phoneNumber: Int)
}
