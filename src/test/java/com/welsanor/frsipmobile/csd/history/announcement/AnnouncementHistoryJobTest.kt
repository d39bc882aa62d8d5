/*
 * Seeds seventeen announcements for one user, signs in and opens the main activity. It then
 * switches to the third tab and polls, idling the main looper each round, until the history list
 * holds its first page. Selecting the last row of that page must bring a second fetch that grows
 * the list to seventeen.
 */
package com.welsanor.frsipmobile.csd.history.announcement

import android.os.Looper
import android.widget.ListView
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The announcement history pages: scrolled to the end of its first page, it fetches the next.
 * The history's tab shows only with the BMS licence, which no server states here: the test selects
 * the hidden tab as a tap would.
 */
@RunWith(RobolectricTestRunner::class)
class AnnouncementHistoryJobTest {

    @get:Rule
    val stub = StubServerRule()

    @Test
    fun scrolledToItsEndTheHistoryFetchesTheNextPage() {
        stub.server.addUser("1001", "secret")
        // Seventeen items make a full first page of 15 and a second page of 2.
        for (i in 1..17) {
            stub.server.account().addAnnouncement("1001", JSONObject().put("title", "Drill $i")
                .put("content", "Assemble at gate $i").put("sender", "1002"))
        }
        AppHost.signIn(stub.server, "1001", "secret")
        AppHost.runStartedServices()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.pushToTalkTabs.getTabAt(2)!!.select()
        val list = main.findViewById<ListView>(R.id.alarmHistoryList)
        // The list fills from a network reply, so the wait idles the looper each round until the
        // adapter exists and reports 15 rows.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); list.adapter?.count == 15 }

        // Position 14 is the last of the 15 rows loaded, so the request that follows must start at
        // offset 15, just past it.
        list.setSelection(14)
        waitFor { shadowOf(Looper.getMainLooper()).idle(); list.adapter.count == 17 }
        assertEquals("15", stub.server.lastRequest("get/announcement/history").param("offset"))
    }
}
