package com.welsanor.meetMe.conference

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.welsanor.meetMe.R
import com.welsanor.meetMe.conference.details.FrsipConferenceDetailsActivity
import unnamed.ConferenceContract
import unnamed.ConferenceFragment
import unnamed.EdgeToEdgeHelper

/**
 * Main conference screen activity. Don't forget to add an <activity> tag the manifest of the
 * implementing application.
 *
 * This class uses [ConferenceFragment]
 *
 * @see ConferenceFragment
 */
abstract class FrsipConferenceActivity : AppCompatActivity(), ConferencePresenterImpl.Listener {

    /**
     * Reference to the presenter
     */
    lateinit var presenter: ConferenceContract

    /**
     * Create the conference fragment and attach it to the container
     */
    fun initConferenceFragment() {

        // Create the fragment
        val fragment = createConferenceFragment()
        // The presenter is created from the fragment before the transaction commits, so it already
        // exists when the fragment is attached.
        presenter = ConferencePresenterImpl(
            this,
            fragment,
            this
        )

        // Attach the fragment to the frame
        val fm = supportFragmentManager
        val fragmentTransaction = fm.beginTransaction()
        // onCreate calls this on every creation. replace therefore swaps out any fragment restored
        // into flContainer, leaving only the new fragment that the presenter refers to.
        fragmentTransaction.replace(R.id.flContainer, fragment)
        fragmentTransaction.commit()
    }

    abstract fun getDetailsActivityClass(): Class<out FrsipConferenceDetailsActivity>

    override fun openDetails(conferenceNumber: String) {
        // Open details activity with given conference parameters.
        startActivity(Intent(
            this,
            getDetailsActivityClass()
        ).apply {
            // The details activity reads this extra back in its onCreate using the same key.
            putExtra(
                FrsipConferenceDetailsActivity.conferenceNumberKey,
                conferenceNumber
            )
        })
    }

    /**
     * Initialize the Activity's views
     *
     * @param savedInstanceState The saved data bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inset padding is switched off before the layout is inflated.
        EdgeToEdgeHelper.applyInsetPadding = false
        setContentView(R.layout.activity_conference)

        // Initialize toolbar
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
        }

        // Create and add the fragment to the frame
        initConferenceFragment()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The Up arrow acts like back. The event still goes to super, and super's result is
            // returned.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Function to create the [ConferenceFragment] to be used in this activity.
     *
     * @return One of the children that extend [ConferenceFragment]
     * @see ConferenceFragment
     */
    abstract fun createConferenceFragment(): ConferenceFragment

}
