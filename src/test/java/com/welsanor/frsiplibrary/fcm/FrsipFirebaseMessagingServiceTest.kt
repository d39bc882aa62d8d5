/*
 * Checks that FrsipFirebaseMessagingService sends each data message to the PushActionBase method
 * its fcmType names. TestService overrides createMessagingHelper to hand the service a Recorder.
 * Each override of the Recorder only appends a short tag to done, so the list shows which actions
 * each push triggered and in what order. Messages are built with RemoteMessage.Builder and passed
 * straight to onMessageReceived.
 */
package com.welsanor.frsiplibrary.fcm

import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.PushActionBase

@RunWith(RobolectricTestRunner::class)
class FrsipFirebaseMessagingServiceTest {

    /**
     * Writes down what the pushes ask for.
     */
    class Recorder : PushActionBase() {
        /**
         * Tags include the value the push carried, so reading the wrong field shows up as a
         * mismatch in the expected list.
         */
        val done = ArrayList<String>()
        override fun startSipService(sipAccount: String) { done.add("sip $sipAccount") }
        override fun startMessagingService() { done.add("messaging") }
        override fun startPushToTalk() { done.add("ptt") }
        override fun onJsonMessage(jsonObj: JSONObject) { done.add("alert") }
        override fun onJsonData(jsonObj: JSONObject) { done.add("cancel alert") }
        override fun showAnnouncement(data: Map<String, String>) { done.add("announcement") }
        override fun showBmsAlarm(jsonObj: JSONObject) { done.add("bms " + jsonObj.getString("frSIPBMSAlarmId")) }
        override fun showMessageNotification(map: Map<String, String>) { done.add("notify " + map["msgId"]) }
        override fun showTextNotification(message: String) { done.add("text $message") }
        override fun updateBadgeCount(phoneNumber: Int) { done.add("badge $phoneNumber") }
    }

    class TestService : FrsipFirebaseMessagingService() {
        val recorder = Recorder()
        /**
         * The same Recorder instance is returned on every call, so all the pushes append to one
         * list.
         */
        override fun createMessagingHelper(): PushActionBase = recorder
    }

    /**
     * Puts the given pairs into the message's data map.
     */
    private fun push(vararg data: Pair<String, String>): RemoteMessage =
        RemoteMessage.Builder("app@fcm.googleapis.com").setData(mapOf(*data)).build()

    @Test
    fun eachPushDoesTheJobItsTypeNames() {
        val service = Robolectric.buildService(TestService::class.java).create().get()

        // An im push gives two entries, messaging then notify, so one push both starts a service
        // and shows a notification.
        service.onMessageReceived(push("fcmType" to "im", "msgId" to "m-7"))
        service.onMessageReceived(push("fcmType" to "call", "sipAccount" to "1001"))
        service.onMessageReceived(push("fcmType" to "bms", "frSIPBMSAlarmId" to "A-3"))
        service.onMessageReceived(push("fcmType" to "badge", "count" to "4"))
        // A push with no fcmType but a message key is shown as a plain text notification.
        service.onMessageReceived(push("message" to "Server maintenance at noon"))

        // None of these pushes reach the alert, announcement or push-to-talk methods, so their
        // tags are absent.
        assertEquals(listOf("messaging", "notify m-7", "sip 1001", "bms A-3", "badge 4", "text Server maintenance at noon"),
            service.recorder.done)
    }
}
