package com.welsanor.frsipmobile.history.alarm

import android.os.Looper
import android.view.View
import android.widget.ListView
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
 * Alarm history: its tab shows only with the BMS licence, which the server states to no one, so
 * the tabs stay hidden. The history itself (what the tab opens) pages in ten alarms at a time as
 * the user reaches the end of the list, and a missed alarm's detail says so.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmHistoryJobTest {

    @get:Rule
    val stub = StubServerRule()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun ListView.showRows(height: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, height)
    }

    @Test
    fun alarmsArePagedAtTheEndOfTheListAndOpenInDetail() {
        stub.server.addUser("1001", "secret")
        for (i in 1..25) {
            stub.server.account().addAlarm("1001", JSONObject().put("alertCode", "A$i").put("category", "Fire")
                .put("operationCode", "OP").put("alarmConfigID", "C$i").put("alarmDescription", "Smoke in room $i"))
        }
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(View.GONE, main.pushToTalkTabs.visibility)

        main.showFragment(FragmentsAvailable.ALARM_HISTORY, null)
        idle()
        val list = main.findViewById<ListView>(R.id.alarmHistoryList)
        waitFor { list.adapter?.count == 10 }
        // three and a half rows on screen: at the end of the list the first one shown is not the
        // number of rows shown
        list.showRows(1000)
        val rowHeight = list.getChildAt(0).height
        list.showRows(rowHeight * 7 / 2)
        list.setSelection(4)
        list.showRows(rowHeight * 7 / 2)
        idle()
        assertEquals(10, list.adapter.count)
        list.setSelection(9)
        list.showRows(rowHeight * 7 / 2)
        waitFor { list.adapter.count == 20 }
        assertEquals("10", stub.server.lastRequest("get/alarm/history").param("offset"))

        list.performItemClick(list.getChildAt(0), 0, 0)
        idle()
        assertEquals("A25", main.findViewById<TextView>(R.id.tvAlarmHistoryAlertCode).text.toString())
        val missed = main.findViewById<TextView>(R.id.tvAlarmHistoryIsMissed)
        assertEquals(View.VISIBLE, missed.visibility)
        assertEquals("Missed alarm", missed.text.toString())
    }
}
