package com.welsanor.frsipmobile.settings

import android.app.Application
import android.content.Intent
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.welsanor.frsipmobile.settings.status.StatusActivity
import com.welsanor.settings.v2.RootSettingsCategoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.AppSettings
import unnamed.MatchingStatus
import unnamed.NumberingFragment
import unnamed.ScheduleActionCallback
import unnamed.StatusStoreImpl

/**
 * The en qualifier makes the string resources resolve to the English texts asserted below.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class SettingsCategoryActivityTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun numberingCategoryShowsTheCurrentChoiceAndOpensTheStatusScreen() {
        // The status store is seeded with one saved status before the category screen opens.
        AppSettings.setHttpNumberingPlan(app, false)
        StatusStoreImpl.newInstance().saveStatus(app, MatchingStatus("", "Office", "", arrayListOf(), arrayListOf()),
            object : ScheduleActionCallback {
                override fun onSuccess() {}
                // A failed save throws from inside the callback, so the test stops with the
                // store's error message.
                override fun onFailure(success: Boolean, errorMsg: String) = throw AssertionError(errorMsg)
            })
        // The category extra picks which fragment the activity shows. NUMBERING gives the
        // NumberingFragment that the cast below expects.
        val intent = Intent(app, SettingsCategoryActivity::class.java)
            .putExtra("type", RootSettingsCategoryActivity.Category.NUMBERING)
        val activity = Robolectric.buildActivity(SettingsCategoryActivity::class.java, intent).setup().get()
        assertEquals("Numbering plan", activity.supportActionBar!!.title)
        val fragment = activity.fragment as NumberingFragment
        val current = fragment.findPreference<Preference>("preference_current_status")!!
        assertEquals("Follow my schedule", current.summary)
        val status = fragment.findPreference<Preference>("preference_status")!!
        assertTrue(status.isEnabled)
        // The click only records the start intent, which is checked on the shadow's queue and
        // isn't launched.
        status.performClick()
        assertEquals(StatusActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
