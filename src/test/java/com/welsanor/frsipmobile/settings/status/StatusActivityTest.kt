/*
 * Checks that a status created in the editor is saved, listed and read back by a fresh screen. The
 * test opens the status list with no statuses, taps Add and checks that the editor is started for
 * a result. It fills in only the name, saves, and hands the editor's result back to the list. It
 * then checks the row's title and numbered steps, and that a second list screen finds the same
 * status without showing its empty view.
 */
package com.welsanor.frsipmobile.settings.status

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.frsipmobile.settings.status.editor.StatusEditorActivity
import com.welsanor.settings.status.editor.RootStatusEditorActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AppSettings
import unnamed.NumberingJson

@RunWith(RobolectricTestRunner::class)
class StatusActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun statusAddedInTheEditorIsStoredAndListed() {
        // The setting is stored before the list activity is built, because the screen reads it
        // while it is created.
        AppSettings.setHttpNumberingPlan(app, false)
        val list = Robolectric.buildActivity(StatusActivity::class.java).setup().get()
        val recycler = list.findViewById<RecyclerView>(com.welsanor.settings.R.id.rvList)
        // A new device starts with no stored statuses, so the later count of 1 can only come from
        // the editor.
        assertEquals(0, recycler.adapter!!.itemCount)

        shadowOf(list).clickMenuItem(com.welsanor.settings.R.id.menu_add)
        val editorIntent = shadowOf(list).nextStartedActivityForResult
        assertEquals(StatusEditorActivity::class.java.name, editorIntent.intent.component!!.className)

        val editor = Robolectric.buildActivity(StatusEditorActivity::class.java, editorIntent.intent).setup().get()
        editor.nameInput.setText("Lunch")
        shadowOf(editor).clickMenuItem(com.welsanor.settings.R.id.menu_save)
        val result = shadowOf(editor).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)

        // Robolectric does not return results between activities by itself, so the editor's result
        // is handed to the list by hand; without this the list would never see the new status.
        shadowOf(list).receiveResult(editorIntent.intent, Activity.RESULT_OK, result)
        // The RecyclerView creates view holders only after measure and layout; without this,
        // findViewHolderForAdapterPosition returns null.
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 2000)
        assertEquals(1, recycler.adapter!!.itemCount)
        val row = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Lunch", row.findViewById<TextView>(com.welsanor.settings.R.id.tvTitle).text.toString())
        // Only the name was typed, so these two numbered steps are what the editor gives a new
        // status by default.
        assertEquals("1. Ring my extension for 20 seconds\n2. Go to voicemail with the unavailable greeting",
            row.findViewById<TextView>(com.welsanor.settings.R.id.tvSubtitle).text.toString())

        // A second screen reads the same statuses back from the device.
        val again = Robolectric.buildActivity(StatusActivity::class.java).setup().get()
        // This activity is built from scratch, so its list can only come from what the first
        // screen saved.
        assertEquals(listOf("Lunch"), again.statuses.map { it.name })
        assertEquals(View.GONE, again.findViewById<View>(com.welsanor.settings.R.id.tvEmpty).visibility)
    }
}
