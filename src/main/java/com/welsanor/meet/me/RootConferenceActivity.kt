/*
 * Adapts FrsipConferenceActivity's hooks to abstract methods an app fills in. The list fragment
 * comes from createConferencePresenter and the details screen from
 * getConferenceDetailsActivityClass. onCreate applies the status bar colour after the base class's
 * setup.
 */
package com.welsanor.meet.me

import android.os.Bundle
import com.welsanor.meetMe.conference.FrsipConferenceActivity
import com.welsanor.meetMe.conference.details.FrsipConferenceDetailsActivity
import unnamed.AppSettings
import unnamed.ConferenceFragment
import unnamed.ConferencePresenter

/**
 * The conference screen as an app subclasses it: the app gives the list fragment (its
 * [ConferencePresenter]), the details screen and the status bar colour.
 */
abstract class RootConferenceActivity : FrsipConferenceActivity() {

    abstract fun createConferencePresenter(): ConferencePresenter

    abstract fun getConferenceDetailsActivityClass(): Class<out FrsipConferenceDetailsActivity>

    abstract fun getStatusBarColor(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A zero colour falls back to android.R.color.black. getStatusBarColor is called once, or
        // twice when it is non-zero.
        AppSettings.setStatusBarColor(
            this,
            if (getStatusBarColor() != 0) getStatusBarColor() else android.R.color.black
        )
    }

    /**
     * The returned presenter is used directly as the fragment, so ConferencePresenter is a
     * ConferenceFragment type.
     */
    override fun createConferenceFragment(): ConferenceFragment = createConferencePresenter()

    override fun getDetailsActivityClass(): Class<out FrsipConferenceDetailsActivity> =
        getConferenceDetailsActivityClass()
}
