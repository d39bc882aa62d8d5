/*
 * Carries out the actions that push messages trigger: it starts the SIP, messaging and
 * push-to-talk services, shows announcement, BMS alarm, chat and text notifications, and updates a
 * count. Each override works on its own, using the context, the application object cast to the
 * type it needs, and the service classes in the PushConfig given to the constructor. Alert and
 * alert-cancel JSON is not handled here but forwarded to a single PushListener set through
 * setPushListener. Until a listener is set, those payloads are dropped.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import androidx.lifecycle.ProcessLifecycleOwner
import com.welsanor.call.LinphoneManager
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.services.FrsipMessagingService
import com.welsanor.messaging.util.XmppConnectionUtils
import welsanor.com.root.R
import org.json.JSONException
import org.json.JSONObject
import org.linphone.RootApplication
import org.linphone.RootService
import org.linphone.core.RegistrationState

class PushActionHandler(
  private val context: Context,
  private val application: Application,
  private val config: PushConfig
) : PushActionBase() {
  /**
   * Only one listener is held, and each call to setPushListener replaces it.
   */
  private var pushListener: PushListener? = null

  override fun startSipService(sipAccount: String) {
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // The partial wake lock keeps the CPU running for up to 30000 ms (30 s) while the service
    // starts. It is taken before the registration check and released by its timeout, so it is also
    // held when the method returns early.
    val newWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExampleApp:PushWakeLock")
    newWakeLock.acquire(30000)
    Logger.info("Wakelock acquired")

    val linphoneManager = LinphoneManager.getInstance()
    if (linphoneManager?.registrationState == RegistrationState.Ok) {
      Logger.info("Will not run main service since SIP is already connected")
      return
    }

    val intent = Intent()
    intent.action = RootService.ACTION_START
    // An empty account string sends the start intent without the account extra.
    if (sipAccount != "") {
      intent.putExtra(RootService.EXTRA_SIP_ACCOUNT, sipAccount)
    }
    // When config.isEnabled is false, the service starts through the call that also receives the
    // job service class. When it is true, the service starts in the foreground.
    if (!config.isEnabled) {
      RootService.startRootService(context, intent, config.rootServiceClass, config.rootJobServiceClass)
    } else {
      RootService.startRootServiceForeground(context, intent, config.rootServiceClass, true)
    }

  }

  override fun startMessagingService() {
    // The messaging service starts only when messaging is enabled and XMPP is not already
    // connected. Otherwise both conditions are logged.
    if (AppSettings.isMessagingEnabled(context) &&
      !XmppConnectionUtils.getInstance(context).isConnected()) {
      FrsipMessagingService.startMessagingService(
              context, config.messagingServiceClass, config.messagingJobServiceClass)
    } else {
      Logger.info("Will not run messaging service. messagingIs enabled = ${AppSettings.isMessagingEnabled(context)} and XMPP connection = ${XmppConnectionUtils.getInstance(
                context).isConnected()}")
    }
  }

  override fun startPushToTalk() {
    val i = Intent(context, config.pushToTalkServiceClass)
    // From API 26 on, a service started from the background must be started as a foreground
    // service, so startForegroundService is used there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(i)
    } else {
      context.startService(i)
    }
    val rootApp = application as RootApplication
    // The notification uses the application's notificationId and tells the user that push-to-talk
    // has started.
    val notificationId = rootApp.notificationId
    val message = context.getString(R.string.push_to_talk_started)
    ForegroundNotifier.show(context, notificationId, message)
  }

  override fun onJsonMessage(jsonObj: JSONObject) {
    pushListener?.onAlert(jsonObj)
  }

  override fun onJsonData(jsonObj: JSONObject) {
    pushListener?.onCancelAlert(jsonObj)
  }

  override fun showAnnouncement(data: Map<String, String>) {
    Logger.logT("RootPushAction").info("showAnnoucement with json: %s", data)
    // Each field is read by its key with the "announcement." prefix. A missing key gives null,
    // which is passed on to the notifier unchanged.
    val id = data["announcement.frSIPAnnouncementEventId"]
    val message = data["announcement.frSIPAnnouncementContent"]
    val time = data["announcement.frSIPAnnouncementTime"]
    val senderName = data["announcement.frSIPAnnouncementSenderName"]
    val targetName = data["announcement.frSIPAnnouncementTargetName"]
    val title = data["announcement.frSIPAnnouncementTitle"]
    AnnouncementNotifier.show(context, id, message, time, senderName, targetName, title)
  }

  @Throws(JSONException::class)
  override fun showBmsAlarm(jsonObj: JSONObject) {
    Logger.logT("RootPushAction").info("showBMSAlarm with json: %s", jsonObj)
    // getString throws JSONException for a missing key, and the exception reaches the caller
    // before any notification is shown.
    val message = jsonObj.getString("frSIPBMSAlarmDescription")
    val alarmId = jsonObj.getString("frSIPBMSAlarmId")
    val alarmTime = jsonObj.getString("frSIPBMSAlarmTime")
    val alarmDuration = jsonObj.getString("frSIPBMSAlarmAlertDuration")
    BmsAlarmNotifier.show(context, alarmId, message, alarmTime, alarmDuration)
  }

  override fun showMessageNotification(map: Map<String, String>) {
    val appState = ProcessLifecycleOwner.get().lifecycle.currentState.toString()
    Logger.info(appState)
    Logger.info("Messaging push received")
    // While XMPP is connected, the live connection is left to show the message, so the push is
    // ignored.
    if (XmppConnectionUtils.getInstance(context).isConnected()) {
      Logger.warning("Received FCM but XMPP is connected. will let XMPP handle displaying of notification.")
      return
    }

    val msgId = map["msgId"]
    // A notification needs messaging enabled and a non-null msgId. Otherwise only a warning is
    // logged.
    if (AppSettings.isMessagingEnabled(context) && msgId != null) {
      Logger.info("Issuing notification for " + map["msg"] + ", " + msgId)
      // Calling toString on a missing entry gives the text "null" instead of failing.
      val from = map["fromJid"].toString()
      val to = map["toJid"].toString()
      // For a conference (group chat) recipient, the conversation user is the local part of the
      // recipient. Otherwise it is the local part of the sender. The site name comes from the
      // sender's domain.
      val username =
              DomainUtils.getLocalPart(if (to.contains("conference")) to else from)
      val domain = JidUtils.parseDomain(from)
      val siteName = DomainManager.getServerNameForDomain(
              context, domain)
      var sender = map["sender"].toString()
      var content = map["content"].toString()
      // The attachment placeholder content is replaced by a localized label.
      if (content == "\uD83D\uDCCE[attachment]") {
        content = context.getString(R.string.last_chat_attachment)
      }
      val displayName: String
      // In group chats the sender has the form "name@member"
      if (to.contains("conference") && sender.contains("@")) {
        // For example, a sender of a@b gives display name a and sender b, and any quote characters
        // are then removed from b.
        displayName = sender.substring(0, sender.indexOf("@"))
        sender = sender.substring(sender.indexOf("@") + 1)
        sender = sender.replace("\"", "")
      } else {
        displayName = sender
      }
      val app = application as MessagingApplication
      // The notification id stored for this conversation is passed to the notifier together with
      // the application's notificationId.
      val dbId = Messaging.getInstance()
              .getConversationNotificationId(context, username, siteName)
      MessageNotifier.show(
              context, app, username!!, msgId, siteName, sender, displayName, content, true,
              app.notificationId,
              dbId)
    } else {
      Logger.warning(
              "Failed to show notif. IsImEnabled = " + AppSettings.isMessagingEnabled(
                      context) + ", msgId = " + msgId)
    }
  }

  override fun showTextNotification(message: String) {
    Logger.info("Text push received")
    // Text pushes show a plain notification with the application's icon.
    val iconResourceId = (application as FrsipApplication).appIconRes
    NotificationHelper.showNotification(context, iconResourceId, message)
  }

  override fun updateBadgeCount(phoneNumber: Int) {
    // NotificationCountHelper reports the new count through this callback. The callback updates
    // the application's count and shows a count notification with that number.
    NotificationCountHelper.update(context, phoneNumber, object : NotificationCountHelper.CountListener {
      override fun onCountChanged(count: Int) {
        Logger.info("Count in notification = $count")
        (application as RootApplication).update(count)
        val app = application as FrsipApplication
        NotificationHelper2.showCountNotification(context, app, (application as FrsipApplication).appIconRes, count)
      }
    })
  }

  fun setPushListener(listener: PushListener) {
    pushListener = listener
  }
}
