/*
 * Decides which of the frsip, phone and corporate contact tabs may appear, and tells the screen
 * how the selected tab should reconfigure a ContactListViewModel. init stores the application and
 * builds a ContactsRepository. setupTabs then creates the three tabs and publishes the permitted
 * ones through visibleTabs. onTabSelected matches the selected tab and posts, on tabActions, an
 * Event wrapping a lambda that the observer runs against its list model. Calls must go init,
 * setupTabs, onTabSelected, because the permission checks read the application and selection
 * compares against the tabs that setupTabs stored.
 */
package com.welsanor.call.parking.notify

import android.app.Activity
import android.app.Application
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.contacts.refactor.list.ContactListViewModel
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.google.android.material.tabs.TabLayout
import unnamed.BaseViewModel
import unnamed.ChooserListener
import unnamed.ContactSearch
import unnamed.CorporateFeatures
import unnamed.DeviceUtils
import unnamed.Event
import unnamed.FrsipFeatures
import unnamed.Logger
import androidx.lifecycle.MutableLiveData

class NotifyViewModel() : BaseViewModel() {
    private lateinit var contactsRepository: ContactsRepository
    private lateinit var application: Application

    var frsipTab: TabLayout.Tab? = null
    var phoneTab: TabLayout.Tab? = null
    var corporateTab: TabLayout.Tab? = null
    var contactFilter: ChooserListener? = null
    private val searchQuery = MutableLiveData<String?>()
    private val visibleTabs = MutableLiveData<ArrayList<TabLayout.Tab>>()
    private val tabActions = MutableLiveData<Event<(ContactListViewModel) -> Unit>>()

    fun getSearchQuery() = searchQuery

    /** The tabs setupTabs allowed, for the screen to show. */
    fun getVisibleTabs() = visibleTabs

    /** What the selected tab does to the contact list below the tabs. */
    fun getTabActions() = tabActions

    /**
     * Must run before setupTabs, which reads the application.
     */
    fun init(app: Application) {
        application = app
        // The cast throws ClassCastException unless app is a FrsipApplication; the repository is
        // used only by the corporate queries.
        contactsRepository = ContactsRepository.create(app as FrsipApplication, app)
    }

    fun clearSearch() {
        // Sets an empty string rather than null, so observers receive a cleared query as a value.
        searchQuery.setValue("")
    }

    /**
     * Uses non-short-circuit and, so both checks run; the phone tab is allowed only when phone
     * contacts are neither blocked nor hidden.
     */
    val isPhoneTabAllowed: Boolean
        get() = !DeviceUtils.isPhoneContactsBlocked(application) and
                !DeviceUtils.isPhoneContactsHidden(application)

    // Every check is evaluated, no short-circuiting.
    private val isCorporateAllowed: Boolean
        get() = !DeviceUtils.isRestrictedDevice() and
                !DeviceUtils.isLimitedDevice() and
                /**
                 * These repeat the phone-tab checks, so hiding phone contacts also drops the
                 * corporate tab.
                 */
                !DeviceUtils.isPhoneContactsBlocked(application) and
                !DeviceUtils.isPhoneContactsHidden(application) and
                !DeviceUtils.isCorporateBlocked(application) and
                !DeviceUtils.isCorporateHidden(application)


    fun setupTabs(tabLayout: TabLayout) {
        with(tabLayout) {
            frsipTab = newTab().setText(R.string.frsip_contacts)
            phoneTab = newTab().setText(R.string.phone_contacts)
            corporateTab = newTab().setText(R.string.corporate)
        }
        // Only add tabs which are configured to be visible.
        val allowedTabs = ArrayList<TabLayout.Tab>()

        // Tabs are added in frsip, phone, corporate order; for example, frsip disabled, phone
        // allowed and corporate disabled publishes the single-tab list [phone], and nothing
        // allowed publishes an empty list.
        frsipTab?.let { if (FrsipFeatures.isFrsipContactsEnabled(application)) allowedTabs.add(it) }
        phoneTab?.let { if (isPhoneTabAllowed) allowedTabs.add(it) }
        corporateTab?.let {
            if (CorporateFeatures.isCorporateEnabled(application) && isCorporateAllowed)
                allowedTabs.add(it)
        }

        // Set visible tabs.
        visibleTabs.setValue(allowedTabs)
    }

    fun onTabSelected(activity: Activity, tab: TabLayout.Tab?) {
        if (tab != null) {
            // Compares against the tabs from the latest setupTabs call, so a tab created by an
            // earlier call reaches the else branch.
            when (tab) {
                frsipTab -> showFrsipTab(activity)
                phoneTab -> showPhoneTab(activity)
                corporateTab -> setupCorporateList(activity)
                else -> {
                    Logger.log("Invalid state of tab")
                }
            }
        }
    }

    fun applyContactFilter(model: ContactListViewModel) {
        // With no filter set, the model's chooser listener is left as it was.
        contactFilter?.let { filter ->
            model.setChooserListener(filter)
        }
    }

    fun showFrsipTab(activity: Activity): Boolean {
        tabActions.setValue(Event {
            applyContactFilter(it)
        })
        return true
    }

    fun setupCorporateList(activity: Activity): Boolean {
        tabActions.setValue(Event {
            // Use corporate directory for fetch and search.
            it.setDefaultQuery { forceFetch: Boolean ->
                suspend {
                    contactsRepository.getCorporateContacts(
                        forceFetch
                    )
                }
            }
            it.setSearchQuery { search: ContactSearch ->
                suspend {
                    contactsRepository.searchCorporateContacts(
                        search
                    )
                }
            }
            it.setContactsLoaded(true)
            applyContactFilter(it)
        })
        return true
    }

    fun showPhoneTab(activity: Activity): Boolean {
        tabActions.setValue(Event {
            // Only the phone tab sets the native source flag; the frsip tab applies just the
            // filter.
            it.setNativeSource(true)
            applyContactFilter(it)
        })
        return true
    }
}
