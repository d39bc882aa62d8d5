/*
 * Lets the user pick a contact and one of its numbers, then returns both to the caller as intent
 * extras. onCreate attaches a ContactPickerFragment without a container view, sets up a ViewPager
 * with one tab, and asks that fragment to request permission; a grant rebuilds the pager with a
 * second tab. Each tab is a ContactListView2 wired to a presenter that reports picks back through
 * onContactSelected. That method shows a single-choice dialog of the contact's numbers and tracks
 * the current choice in selectedIndex and selectedNumber. On confirm it sets the result and
 * finishes.
 */
package com.welsanor.contacts.picker

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.welsanor.contacts.R
import com.google.android.material.tabs.TabLayout

import unnamed.AppSettings
import unnamed.ContactListView2
import unnamed.ContactPickerFragment
import unnamed.FrsipContactsPresenter
import unnamed.PhoneContactsPresenter
import unnamed.TransferTabListener

/**
 * ContactPickerActivity
 *
 * This activity enables choosing contacts from frsip directory and from phone contact book.
 */
class ContactPickerActivity : AppCompatActivity(), ContactPickerContract.ContactSelectionListener
{

    private val TAG = ContactPickerActivity::class.java.simpleName

    private var transferFragment: ContactPickerFragment? = null
    private var pagerAdapter: ContactPagerAdapter? = null

    private var loadingFrame: FrameLayout? = null

    private var viewPager: ViewPager? = null

    /**
     * Selected idx and number holders
     */
    internal var selectedIndex: Int = 0


    // Updated by the dialog's item clicks and read by the positive button, so the returned number
    // is the last one tapped, or the first one if none was tapped.
    internal var selectedNumber: String = ""

    // Reuses a fragment already registered under the tag, such as one restored after recreation,
    // instead of adding a second copy.
    private fun showTransferFragment()
    {
        val restored = supportFragmentManager.findFragmentByTag(ContactPickerFragment.fragmentTag)
        if (restored is ContactPickerFragment) {
            transferFragment = restored
            return
        }
        val fragment = ContactPickerFragment.newInstance()

        supportFragmentManager.beginTransaction()
                .add(fragment, ContactPickerFragment.fragmentTag)
                .commit()
        transferFragment = fragment
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // change status bar color
        AppSettings.setStatusBarColor(this,
                R.color.colorPrimaryDark)

        setContentView(R.layout.activity_contact_picker)

        // This must run before requestPermission below. transferFragment is only set here, and
        // the later safe call would silently skip registration if it were null.
        showTransferFragment()

        // Enabling back button
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        title = getString(R.string.select_a_contact)

        loadingFrame = findViewById<View>(R.id.flLoading) as FrameLayout

        viewPager = findViewById<View>(R.id.vpTransfer) as ViewPager

        // The pager starts with one tab (position 0) until the permission result decides whether
        // the second tab is added.
        viewPager?.offscreenPageLimit = 1
        pagerAdapter = ContactPagerAdapter(supportFragmentManager, 1)
        viewPager?.adapter = pagerAdapter

        val tlTransferType = findViewById<View>(R.id.tlTransferType) as TabLayout
        tlTransferType.setupWithViewPager(viewPager)

        // Both callbacks build a new adapter and re-link the TabLayout so the tab strip matches
        // the new count: one tab when denied, two when granted.
        transferFragment?.requestPermission(RESULT_CODE,  object : TransferTabListener.TransferTabCallback {
            override fun onPermissionDenied() {

                viewPager?.offscreenPageLimit = 1
                pagerAdapter = ContactPagerAdapter(supportFragmentManager, 1)
                viewPager?.adapter = pagerAdapter

                tlTransferType.setupWithViewPager(viewPager)
            }

            override fun onPermissionGranted() {
                viewPager?.offscreenPageLimit = 2
                pagerAdapter = ContactPagerAdapter(supportFragmentManager, 2)
                viewPager?.adapter = pagerAdapter

                tlTransferType.setupWithViewPager(viewPager)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    // An empty map gets a toast and no dialog, which keeps phoneNumbers[0] below from running on
    // an empty list.
    override fun onContactSelected(displayName: String, numbers: Map<String, String>, allowsMultiplePhones: Boolean)
    {

        if (numbers.isEmpty())
        {
            Toast.makeText(this, getString(R.string.please_choose_a_valid_contact),
                    Toast.LENGTH_LONG).show()
        } else
        {
            // Labels and phoneNumbers both come from iterating the same map, so the dialog index
            // which picks the matching key.
            val options = Array<CharSequence>(numbers.size) { "" }

            var i = 0
            for ((key, value) in numbers)
            {
                // Example: entries "100" to "Work" and "200" to "" give the labels "100 (Work)"
                // and "200".
                options[i] = key + (if (value.isEmpty()) "" else " (" + value + ")")
                i++
            }
            val phoneNumbers = ArrayList(numbers.keys)

            // Preselects the first number, so confirming without a tap returns it.
            selectedIndex = 0
            selectedNumber = phoneNumbers[0]

            val builder = AppSettings.createAlertDialogBuilder(this)
            builder.setTitle(displayName)
            builder.setSingleChoiceItems(options, selectedIndex) { dialog, which ->
                selectedIndex = which
                selectedNumber = phoneNumbers[which]
            }
            builder.setPositiveButton(getString(R.string.select)) { dialog, i ->
                val extras = Intent()
                extras.putExtra(EXTRA_CONTACT_NAME, displayName)
                extras.putExtra(EXTRA_CONTACT_NUMBER, selectedNumber)
                // The caller receives RESULT_CODE as the resultCode, together with the name and
                // number extras.
                setResult(RESULT_CODE, extras)
                finish()
            }
            builder.show()
        }
    }

    // TAB_COUNT is fixed for each adapter, which is why the activity builds a new adapter instead
    // of changing the count.
    inner class ContactPagerAdapter(fm: FragmentManager, private val TAB_COUNT: Int) : FragmentPagerAdapter(fm)
    {
        override fun getCount(): Int
        {
            return TAB_COUNT
        }

        override fun getPageTitle(position: Int): CharSequence
        {
            return getTabTitle(position)
        }

        override fun getItem(position: Int): Fragment
        {
            return createTabFragment(position)
        }

        /**
         * Position 0 gets a FrsipContactsPresenter and every other position a
         * PhoneContactsPresenter. Each presenter is given the new fragment and this activity as
         * its selection listener, and the adapter keeps no reference to it.
         */
        private fun createTabFragment(position: Int): Fragment
        {
            val tabFragment = ContactListView2()
            if (position == 0)
            {
                FrsipContactsPresenter(applicationContext, tabFragment, this@ContactPickerActivity)
            } else
            {
                PhoneContactsPresenter(applicationContext, tabFragment, this@ContactPickerActivity)
            }

            return tabFragment
        }

        private fun getTabTitle(position: Int): String
        {
            // Titles follow the same position split as createTabFragment, so each tab's label
            // matches its presenter.
            return if (position == 0) getString(R.string.frsip_contacts) else getString(R.string.phone_contacts)
        }
    }

    companion object
    {
        // @JvmField exposes these as plain static fields, so Java callers can read them without
        // going through the companion.
        @JvmField
        val RESULT_CODE: Int = 5
        @JvmField
        val EXTRA_CONTACT_NAME: String = "com.welsanor.contacts.picker.ContactPickerActivity.CONTACT_NAME"
        @JvmField
        val EXTRA_CONTACT_NUMBER: String = "com.welsanor.contacts.picker.ContactPickerActivity.CONTACT_NUMBER"
    }

}
