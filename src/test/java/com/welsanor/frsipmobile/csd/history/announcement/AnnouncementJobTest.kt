package com.welsanor.frsipmobile.csd.history.announcement

import android.os.Looper
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.welsanor.frsipMobile.R
import com.welsanor.frsipmobile.AppHost
import com.welsanor.frsipmobile.activities.MainActivity
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.FragmentsAvailable
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Announcements (behind the BMS licence like the alarms, see AlarmHistoryJobTest): after the
 * alarm tab the user opens the announcements, filters the missed ones and opens one, which
 * acknowledges it to the server.
 */
@RunWith(RobolectricTestRunner::class)
class AnnouncementJobTest {

    @get:Rule
    val stub = StubServerRule()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aMissedAnnouncementOpenedAfterTheAlarmsIsAcknowledged() {
        stub.server.addUser("1001", "secret")
        val account = stub.server.account()
        account.addAlarm("1001", JSONObject().put("alertCode", "A1").put("category", "Fire")
            .put("operationCode", "OP").put("alarmConfigID", "C1").put("alarmDescription", "Smoke"))
        account.addAnnouncement("1001", JSONObject().put("title", "Drill").put("content", "At noon")
            .put("sender", "1002").put("missed", "0"))
        val fire = account.addAnnouncement("1001", JSONObject().put("title", "Fire exit closed")
            .put("content", "Use the east stairs").put("sender", "1002"))
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.showFragment(FragmentsAvailable.ALARM_HISTORY, null)
        waitFor { main.findViewById<ListView>(R.id.alarmHistoryList)?.adapter?.count == 1 }

        main.showFragment(FragmentsAvailable.ANNOUCEMENT, null)
        idle()
        waitFor { main.findViewById<ListView>(R.id.alarmHistoryList)?.adapter?.count == 2 }
        main.findViewById<Spinner>(R.id.spinHistoryTypes).setSelection(2)
        idle()
        val list = main.findViewById<ListView>(R.id.alarmHistoryList)
        waitFor { list.adapter.count == 1 }

        list.performItemClick(null, 0, 0)
        idle()
        assertEquals("Fire exit closed", main.findViewById<TextView>(R.id.tvAnnoucementHistoryTitle).text.toString())
        waitFor { stub.server.lastRequest("post/announcement/acknowledge") != null }
        val acknowledged = stub.server.lastRequest("post/announcement/acknowledge")
        assertEquals(fire, acknowledged.param("id"))
        assertEquals("5f0c1d2e3a4b6c7d", acknowledged.param("device_id"))
    }
}
