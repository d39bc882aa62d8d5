/*
 * Shows a speed-dial list and, when call parking is enabled in AppSettings, a call-parking list,
 * both fed by LiveData from SpeedDialViewModel. onCreate inflates the layout, and bindViews binds
 * the views and registers every observer and click listener; onResume then asks the view model to
 * refresh. Each list update merges the pair's first and second lists, creates the adapter on the
 * first non-empty update, and updates it after that. Trigger and message LiveData values are reset
 * after handling, so each acts as a one-shot event. The add menu starts other activities for a
 * result, and onActivityResult sends what comes back to the view model.
 */
package com.welsanor.call.parking

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.call.R
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.google.android.material.chip.Chip
import unnamed.AppSettings
import unnamed.CallParkingAdapter
import androidx.core.content.ContextCompat
import unnamed.SpeedDial
import unnamed.EdgeToEdgeHelper
import unnamed.IntentExtras
import unnamed.Logger
import unnamed.SpeedDialAdapter

class SpeedDialActivity : AppCompatActivity() {
    private lateinit var speedDialRecyclerView: RecyclerView
    private lateinit var callParkingRecyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    private lateinit var placeHolder: LinearLayout
    private lateinit var editLayout: RelativeLayout
    private lateinit var addLayout: RelativeLayout
    /**
     * Stays null until the first non-empty speed-dial update builds it; every later use goes
     * through a null check or follows that creation.
     */
    private var speedDialAdapter: SpeedDialAdapter? = null

    private var callParkingAdapter: CallParkingAdapter? = null
    /**
     * Built on first access, which is the first observer registration in bindViews; the
     * application must be a FrsipApplication or the cast throws.
     */
    private val viewModel: SpeedDialViewModel by lazy {
        SpeedDialViewModel(application as FrsipApplication)
    }

    /**
     * Request codes matched in onActivityResult to tell a contact-picker result from a
     * create-speed-dial result.
     */
    private val REQUEST_CONTACT: Int = 1
    private val REQUEST_CREATE: Int = 2
    private lateinit var toolbar: Toolbar
    /**
     * Set only when call parking is enabled, so every use is null-safe and does nothing when the
     * feature is off.
     */
    private var callParkingManager: CallParkingManager? = null

    private lateinit var addIcon: ImageView
    private lateinit var editIcon: ImageView
    private lateinit var selectAllCheckBox: CheckBox
    private lateinit var deleteText: TextView
    private lateinit var deleteLayout: LinearLayout
    private lateinit var speedDialFilter: Chip
    private lateinit var callParkingFilter: Chip

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.applyInsetPadding = true
        setContentView(R.layout.activity_speed_dial)
        // bindViews must run first: it fills every lateinit view field used below and registers
        // the observers.
        bindViews()
        // LiveData observers only deliver once the activity is started, so speedDialAdapter is
        // still null here; the first non-empty list update attaches the real adapter.
        speedDialRecyclerView.adapter = speedDialAdapter
        speedDialRecyclerView.layoutManager = LinearLayoutManager(this)
        speedDialRecyclerView.itemAnimator = null
        speedDialRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        if (AppSettings.isCallParkingEnabled(this)) {
            callParkingRecyclerView.adapter = callParkingAdapter
            callParkingRecyclerView.layoutManager = LinearLayoutManager(this)
            callParkingRecyclerView.itemAnimator = null
            callParkingRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        } else {
            // bindViews has already hidden this list for the same setting; this keeps the
            // unconfigured list gone.
            callParkingRecyclerView.visibility = View.GONE
        }
        toolbar.background = ContextCompat.getDrawable(this, R.color.colorPrimary)
    }

    private fun bindViews() {
        speedDialRecyclerView = findViewById(R.id.speed_dial_list)
        callParkingRecyclerView = findViewById(R.id.call_parking_list)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        placeHolder = findViewById(R.id.emptyPlaceHolder)

        editLayout = findViewById(R.id.rl_edit)
        addLayout = findViewById(R.id.rl_add)
        addIcon = findViewById(R.id.add)
        editIcon = findViewById(R.id.edit)
        selectAllCheckBox = findViewById(R.id.cb_select_all)
        deleteText = findViewById(R.id.tv_delete_all)
        deleteLayout = findViewById(R.id.ll_delete)
        speedDialFilter = findViewById(R.id.speed_dial_filter)
        callParkingFilter = findViewById(R.id.call_parking_filter)

        // The toolbar becomes the support action bar so the up arrow routes to
        // onSupportNavigateUp.
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.title = getString(R.string.speed_dial)
        }
        // Runs only after both chip fields are bound, because applyFilters reads their checked
        // state; a lateinit read before binding would throw.
        applyFilters()

        // With call parking off, the list and both filter chips are hidden, so the chip listeners
        // can never change visibility later.
        if (!AppSettings.isCallParkingEnabled(this)) {
            callParkingRecyclerView.visibility = View.GONE
            speedDialFilter.visibility = View.GONE
            callParkingFilter.visibility = View.GONE
        } else {
            callParkingManager = CallParkingManager.getInstance(application as FrsipApplication)
        }

        /**
         * Observers
         */
        viewModel.speedDials().observe(this) { pairListListUpdate ->
            Logger.debug("speedDial list update")
            // If first is null, list stays null and second is never added, so such an update takes
            // the empty branch.
            val list = pairListListUpdate.first?.toMutableList()
            pairListListUpdate.second?.let { list?.addAll(it) }
            if (list != null && list.isNotEmpty()) {
                // Negating isPinned makes pinned items compare as false, which sorts before true;
                // the sort is stable, so [A unpinned, B pinned, C unpinned] becomes [B, A, C].
                list.sortWith { left, right ->
                    compareValues(!left.isPinned(), !right.isPinned())
                }
                // Mirrors applyFilters: the list is hidden only when the call-parking chip is
                // checked and the speed-dial chip is not.
                speedDialRecyclerView.visibility = if (callParkingFilter.isChecked && !speedDialFilter.isChecked) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                // The empty flag is stored in the view model, which combines it with the
                // call-parking flag in updatePlaceHolder; the placeHolderVisible observer then
                // sets the final placeholder state.
                viewModel.setSpeedDialEmpty(false)
                placeHolder.visibility = View.GONE
                if (speedDialAdapter == null) {
                    // initialize adapter
                    speedDialAdapter = SpeedDialAdapter(
                        application,
                        viewModel,
                        list
                    )
                    speedDialRecyclerView.adapter = speedDialAdapter
                    // Presence is subscribed only here, so it registers once per activity
                    // instance, at the moment an adapter exists to receive it.
                    subscribePresence()
                } else {
                    speedDialAdapter!!.updateSpeedDials(list)
                }
            } else {
                speedDialRecyclerView.visibility = View.GONE
                viewModel.setSpeedDialEmpty(true)
            }
            viewModel.updatePlaceHolder()
        }
        // call parking list
        viewModel.callParkings().observe(this) { pairListListUpdate ->
            Logger.debug("parking List update")
            val list = pairListListUpdate.first?.toMutableList()
            pairListListUpdate.second?.let { list?.addAll(it) }
            if (list != null && list.isNotEmpty()) {
                // The setting is checked again because this observer is registered even when call
                // parking is off, in which case the list stays hidden.
                callParkingRecyclerView.visibility = if (!AppSettings.isCallParkingEnabled(this) ||
                    (speedDialFilter.isChecked && !callParkingFilter.isChecked)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                viewModel.setCallParkingEmpty(false)
                placeHolder.visibility = View.GONE
                if (callParkingAdapter == null) {
                    callParkingAdapter = CallParkingAdapter(this, list, viewModel)
                    callParkingRecyclerView.adapter = callParkingAdapter
                }
                // Also runs right after the adapter is created, so a new adapter receives the same
                // list twice.
                callParkingAdapter?.updateCallParkings(list)
                // Seeds the adapter with the manager's current states; later changes arrive
                // through the parkingStates observer registered below.
                callParkingAdapter?.setParkingStates(callParkingManager?.parkingStates()?.value)
                // The manager gets the two lists unmerged, with null parts replaced by empty
                // lists.
                callParkingManager?.updateParkings(pairListListUpdate.first ?: emptyList(), pairListListUpdate.second ?: emptyList())
            } else {
                callParkingRecyclerView.visibility = View.GONE
                viewModel.setCallParkingEmpty(true)
            }
            viewModel.updatePlaceHolder()
        }

        viewModel.placeHolderVisible().observe(this) { showPlaceHolder ->
            placeHolder.visibility = if (showPlaceHolder) View.VISIBLE else View.GONE
        }

        callParkingManager?.parkingStates()?.observe(this) { statesMap ->
            callParkingAdapter?.setParkingStates(statesMap)
        }

        viewModel.refreshing().observe(this) { isRefreshing ->
            swipeRefreshLayout.isRefreshing = isRefreshing
        }
        // Entering edit mode unchecks select-all; leaving it clears the selection. Both lists are
        // then sent again so the rows redraw for the new mode.
        viewModel.editMode().observe(this) {
            if (it) {
                editLayout.visibility = View.VISIBLE
                addLayout.visibility = View.GONE
                selectAllCheckBox.isChecked = false
            } else {
                addLayout.visibility = View.VISIBLE
                editLayout.visibility = View.GONE
                viewModel.clearSelection()
            }
            // refresh both adapters with the current lists
            val list = viewModel.speedDials().value?.first?.toMutableList()
            viewModel.speedDials().value?.second?.let { list?.addAll(it) }
            list?.let { speedDialAdapter?.updateSpeedDials(it.toList()) }
            val callingPartyList = viewModel.callParkings().value?.first?.toMutableList()
            viewModel.callParkings().value?.second?.let { callingPartyList?.addAll(it) }
            callingPartyList?.let { callParkingAdapter?.updateCallParkings(it.toList()) }
        }

        // The flag is only reset here; no other work is done on a list update.
        viewModel.listUpdate().observe(this) { shouldHandleListUpdate ->
            if (shouldHandleListUpdate) {
                viewModel.listUpdate().setValue(false)
            }
        }
        // A selected contact takes priority over a selected speed dial. Resetting the trigger to
        // false after acting keeps a redelivered true value from running the action again; the
        // false that this sends back here is ignored.
        viewModel.primaryActionTrigger().observe(this) {
            if (it) {
                if (viewModel.selectedContact() != null) {
                    val contact = viewModel.selectedContact()
                    if (contact != null) {
                        viewModel.runPrimaryAction(
                            this,
                            contact.number,
                            contact.getDisplayName(this)
                        )
                    }
                } else {
                    val speedDial = viewModel.selectedSpeedDial()
                    if (speedDial != null) {
                        viewModel.runPrimaryAction(this, speedDial.getNumber(), speedDial.getName(this))
                    }
                }
                viewModel.primaryActionTrigger().setValue(false)
            }
        }

        // Same rules as the primary trigger: the contact wins over the speed dial, and the flag is
        // reset after use.
        viewModel.secondaryActionTrigger().observe(this) {
            if (it) {
                if (viewModel.selectedContact() != null) {
                    val contact = viewModel.selectedContact()
                    if (contact != null) {
                        viewModel.runSecondaryAction(
                            this,
                            contact.number,
                            contact.getDisplayName(this)
                        )
                    }
                } else {
                    val speedDial = viewModel.selectedSpeedDial()
                    if (speedDial != null) {
                        viewModel.runSecondaryAction(this, speedDial.getNumber(), speedDial.getName(this))
                    }
                }
                viewModel.secondaryActionTrigger().setValue(false)
            }
        }
        // Runs the contact action only when a contact is selected, but clears the trigger in
        // either case.
        viewModel.contactActionTrigger().observe(this) {
            if (it) {
                val contact = viewModel.selectedContact()
                contact?.let { viewModel.runContactAction(this, contact) }

                viewModel.contactActionTrigger().setValue(false)
            }
        }

        // With 3 items selected the label reads the delete string followed by " (3)"; with none it
        // is the plain delete string.
        viewModel.selectedItems().observe(this) { speedDialSelected ->
            val size = speedDialSelected.size
            if (size > 0) {
                val text = resources.getString(R.string.delete) + " (" + speedDialSelected.size + ")"
                deleteText.text = text
            } else {
                deleteText.text = resources.getString(R.string.delete)
            }
        }
        // An empty string means nothing to show; resetting to "" after showing stops the same
        // toast from appearing again on redelivery.
        viewModel.toastMessage().observe(this) { string ->
            if (string.isNotEmpty()) {
                showCustomToast(string)
                viewModel.toastMessage().setValue("")
            }
        }
        // Follows the same empty-string convention as toastMessage, but uses the error toast
        // layout.
        viewModel.errorMessage().observe(this) { errorString ->
            if (errorString.isNotEmpty()) {
                showErrorToast(errorString)
                viewModel.errorMessage().setValue("")
            }
        }

        swipeRefreshLayout.setOnRefreshListener {
            viewModel.refresh()
        }

        addIcon.setOnClickListener {
            showAddOptions()
        }

        editIcon.setOnClickListener {
            // The !! requires editMode to hold a value before the first tap; a null value here
            // would throw.
            viewModel.editMode().setValue(!viewModel.editMode().value!!)
        }

        // The checkbox's new state decides between selecting all and clearing. Both lists are then
        // sent again so the selection marks redraw.
        selectAllCheckBox.setOnClickListener {
            if (selectAllCheckBox.isChecked) {
                viewModel.selectAll()
            } else {
                viewModel.clearSelection()
            }
            // refresh both adapters with the current lists
            val list = viewModel.speedDials().value?.first?.toMutableList()
            viewModel.speedDials().value?.second?.let { list?.addAll(it) }
            list?.let { speedDialAdapter?.updateSpeedDials(it.toList()) }
            val callingPartyList = viewModel.callParkings().value?.first?.toMutableList()
            viewModel.callParkings().value?.second?.let { callingPartyList?.addAll(it) }
            callingPartyList?.let { callParkingAdapter?.updateCallParkings(it.toList()) }
        }
        deleteLayout.setOnClickListener {
            viewModel.deleteSelected()
        }

        // Both chips share applyFilters, so the visibility of both lists is recomputed from both
        // chips on every change.
        speedDialFilter.setOnCheckedChangeListener { _, isChecked ->
            Logger.debug("filterSpeedDial isChecked: $isChecked")
            applyFilters()
        }
        callParkingFilter.setOnCheckedChangeListener { _, isChecked ->
            Logger.debug("filterCallParking isChecked: $isChecked")
            applyFilters()
        }
    }

    private fun showAddOptions() {
        // The array order must match the indices in the when below: index 0 creates a new speed
        // dial and index 1 opens the contact picker.
        val menuOption: Array<CharSequence> =
            arrayOf(
                getString(R.string.create_new_speed_dial),
                getString(R.string.add_from_existing_contact)
            )
        val builder = AppSettings.createAlertDialogBuilder(this)
        builder.setItems(menuOption) { _, which ->
            when (which) {
                0 -> {
                    openCreateSpeedDial()
                }

                1 -> {
                    startContactPicker()
                }
            }
        }
        builder.show()
    }

    /**
     * Inflates the error layout, fills in the message, and places the toast at the top, one
     * action-bar height down; a tap on the cancel image dismisses it early.
     */
    private fun showErrorToast(error: String) {
        val inflater = layoutInflater
        val dialogLayout =
            inflater.inflate(R.layout.custom_error_toast, findViewById<ViewGroup>(R.id.custom_toast_layout))
        dialogLayout?.findViewById<TextView>(R.id.custom_toast_message)?.apply {
            text = error
        }
        val cancelContainer =
            dialogLayout?.findViewById<ImageView>(R.id.custom_toast_cancel_image)
        val tv = TypedValue()
        // Used as a pixel fallback when the theme does not resolve actionBarSize.
        var actionBarHeight = 150
        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converts the theme's dimension to pixels; for example, 56dp at density 3.0 gives 168
            // px.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                tv.data,
                resources.displayMetrics
            )
        }
        val toast = Toast(applicationContext)
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.TOP, 0, actionBarHeight)
        toast.view = dialogLayout
        toast.show()
        cancelContainer?.setOnClickListener {
            toast.cancel()
        }
    }

    /**
     * Works like showErrorToast but inflates the customtoast layout; it shows the toastMessage
     * text.
     */
    private fun showCustomToast(error: String) {
        val inflater = layoutInflater
        val dialogLayout =
            inflater.inflate(R.layout.customtoast, findViewById<ViewGroup>(R.id.custom_toast_layout))
        dialogLayout?.findViewById<TextView>(R.id.custom_toast_message)?.apply {
            text = error
        }
        val cancelContainer =
            dialogLayout?.findViewById<ImageView>(R.id.custom_toast_cancel_image)
        val tv = TypedValue()
        var actionBarHeight = 150
        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                tv.data,
                resources.displayMetrics
            )
        }
        val toast = Toast(applicationContext)
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.TOP, 0, actionBarHeight)
        toast.view = dialogLayout
        toast.show()
        cancelContainer?.setOnClickListener {
            toast.cancel()
        }
    }

    /**
     * Neither chip checked shows both lists. One chip checked shows only its list. Both checked
     * shows both. List contents are not considered; the observers hide empty lists when the next
     * update arrives.
     */
    private fun applyFilters() {
        if (speedDialFilter.isChecked || callParkingFilter.isChecked) {
            speedDialRecyclerView.visibility = if (speedDialFilter.isChecked) {
                View.VISIBLE
            } else {
                View.GONE
            }
            callParkingRecyclerView.visibility = if (callParkingFilter.isChecked) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } else {
            speedDialRecyclerView.visibility = View.VISIBLE
            callParkingRecyclerView.visibility = View.VISIBLE
        }

    }

    /**
     * Registers only when the server-version check passes; each presence map change is pushed to
     * the speed-dial adapter.
     */
    private fun subscribePresence() {
        if (AppSettings.isServerVersionAtLeast53(this)) {
            Logger.debug("Update Presence")
            PresenceHelper.getInstance(this).presenceMap.observe(this) {
                Logger.debug("presence Map updated : ")
                speedDialAdapter?.setPresenceMap(it)
            }
        }
    }

    /**
     * Refreshes on every resume, including the return from the contact picker or the create
     * screen.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refresh()
    }

    /**
     * The picker activity class comes from the application; select mode is passed as the string
     * "true", and the result comes back under REQUEST_CONTACT.
     */
    private fun startContactPicker() {
        val activity = (application as FrsipApplication).getContactPickerClass()
        val intent = Intent(this, activity)
        intent.putExtra(IntentExtras.titleKey(), getString(R.string.add_from_existing_contact))
        intent.putExtra(IntentExtras.selectModeKey(), "true")
        startActivityForResult(intent, REQUEST_CONTACT)
    }

    private fun openCreateSpeedDial() {
        val intent = Intent(this, CreateSpeedDialActivity::class.java)
        startActivityForResult(intent, REQUEST_CREATE)
    }

    /**
     * For a picked contact, the returned number is wrapped in a SpeedDial only to look up the
     * matching contact, which is then added together with all of its numbers.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_CONTACT) {
            if (resultCode == IntentExtras.numberSelectedResult()) {
                val number = intent?.getStringExtra(IntentExtras.numberKey())
                Logger.debug("Number : $number")
                if (number != null) {
                    val speedDial = SpeedDial().apply {
                        setNumber(number)
                    }
                    val contact = speedDial.findContact(application as FrsipApplication)
                    Logger.info("Contact : " + contact.toLogString(this))
                    viewModel.addContact(contact, viewModel.contactNumbers(contact))
                }
            }
        } else if (requestCode == REQUEST_CREATE) {
            // Only result code 2 is handled; its "Message" extra is posted to toastMessage, which
            // the observer shows and then clears.
            if (resultCode == 2) {
                val message = intent?.getStringExtra("Message")
                viewModel.toastMessage().setValue(message)
            }
        }
    }

    /**
     * The toolbar's up arrow behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
