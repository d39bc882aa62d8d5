/*
 * Runs a screen that creates, views or edits one virtual meeting across two pager pages, one for
 * meeting details and one for attendees, and returns the outcome to the caller through
 * finishWithResult. onCreate builds the views and hands itself to both presenters as their
 * ActivityControl. It then calls parseIntent, which sets the starting mode, and then loadVM, which
 * fills the presenters from the repository on networkContext. Children report edits through
 * selectContentType, which sets the modified flag. That flag, together with the mode, decides what
 * the Done menu item, the back button and the discard dialog do. Any pending network work is
 * tracked as bits in loadingFlags, and the children are locked while any bit is set.
 */
package com.welsanor.virtualmeeting.ui.edit

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.welsanor.frsiplibrary.utilities.hideKeyboard
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.base.BaseActivity
import com.welsanor.virtualmeeting.data.model.Attendee
import com.welsanor.virtualmeeting.data.model.VirtualMeeting
import com.welsanor.virtualmeeting.data.source.VirtualMeetingDataSource
import com.welsanor.virtualmeeting.network.exceptions.VMNetworkException
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.edit.EditContract.ActivityControl
import com.welsanor.virtualmeeting.ui.edit.EditContract.ActivityControl.LoadingContent
import com.welsanor.virtualmeeting.ui.edit.EditContract.FinishAction
import com.welsanor.virtualmeeting.ui.edit.EditContract.Mode
import com.welsanor.virtualmeeting.util.Validator
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import unnamed.ActivityVmEditBinding
import unnamed.AttendeesPresenter
import unnamed.AttendeesPresenterImpl
import unnamed.BitFlags
import unnamed.DateFormatter
import unnamed.DetailPresenter
import unnamed.DetailPresenterImpl
import unnamed.DeviceUtils
import unnamed.EdgeToEdgeHelper
import unnamed.EditAttendeesChild
import unnamed.EditAttendeesFragment
import unnamed.EditDetailChild
import unnamed.EditMeetingFragment
import unnamed.FeatureFlags
import unnamed.RepositoryProvider
import unnamed.logDebug
import unnamed.logError
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class VMEditActivity : BaseActivity(), ActivityControl {

    /**
     * Coroutines started with launch(networkContext) send uncaught exceptions to
     * NetworkExceptionHandler, which shows a toast and moves to the failing page. The base context
     * comes from BaseActivity, which these launch calls use as the scope.
     */
    private val networkContext: CoroutineContext =
            coroutineContext + NetworkExceptionHandler(this)
    private val repository: VirtualMeetingDataSource = RepositoryProvider.provideDataSource(this)
    /**
     * A null value means a new meeting. It picks save versus update in submitVM, remote delete
     * versus cancel in actuallyDeleteVM, and whether the delete menu item appears.
     */
    private var initialId: String? = null
    /**
     * initialVM is kept as first loaded, while currentVM is a duplicate that the presenters write
     * edits into, so the two can be compared or the original returned on cancel.
     */
    private var initialVM: VirtualMeeting? = null
    private var currentVM: VirtualMeeting? = null
    /**
     * Set only in parseIntent; loadVM checks isInitialized and throws if parseIntent has not run
     * yet.
     */
    private lateinit var initialMode: Mode
    /**
     * Stays INVALID until parseIntent runs; in that state updateMenuVisibility hides every item
     * and updateTitle leaves the title alone.
     */
    private var currentMode: Mode = Mode.INVALID
    /**
     * Only selectContentType sets this, and nothing here resets it to false, so one edit keeps the
     * discard prompt active until the screen closes.
     */
    private var modified = false
    private var initialAttendees: List<Attendee>? = null
    private var attendees: List<Attendee>? = null
    private val detailFragment = EditMeetingFragment()
    private val attendeesFragment = EditAttendeesFragment()
    private lateinit var binding: ActivityVmEditBinding
    private val detailPresenter: DetailPresenter = DetailPresenterImpl(detailFragment)
    private val attendeesPresenter: AttendeesPresenter = AttendeesPresenterImpl(attendeesFragment)
    /* loading content flags */
    private val loadingFlags = BitFlags()

    /**
     * Always two fixed pages; with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is
     * moved to the resumed state.
     */
    private val pagerAdapter = object :
            FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return 2
        }

        // Positions match getPageFragment: 0 is details, 1 is attendees; any other position
        // throws.
        override fun getPageTitle(position: Int): CharSequence {
            val resId = when (position) {
                0 -> R.string.virtual_meeting_edit_pager_title_detail
                1 -> R.string.virtual_meeting_edit_pager_title_attendees
                else -> throw IllegalArgumentException("invalid position for title: $position")
            }
            return getString(resId)
        }

        override fun getItem(position: Int): Fragment {
            return getPageFragment(position)
        }

    }

    /**
     * Enabled from creation, so it intercepts every back press. When there are unsaved changes, or
     * the mode is VIEW or CREATE, it goes through confirmDiscardChanges, which closes the screen.
     * An unmodified EDIT session only drops back to VIEW.
     */
    private val backPressCallback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    logDebug("${this@VMEditActivity.javaClass.simpleName} handleOnBackPressed")
                    if (modified || currentMode != Mode.EDIT) {
                        confirmDiscardChanges()
                    } else {
                        setCurrentMode(Mode.VIEW)
                    }
                }

            }

    /**
     * Pushes the mode to both presenters, then invalidates the options menu so
     * updateMenuVisibility runs again with the new mode, and finally updates the title.
     */
    private fun setCurrentMode(mode: Mode) {
        currentMode = mode
        getDetailPresenter()?.setMode(mode)
        getAttendeesPresenter()?.setMode(mode)
        refreshOptionsMenu()
        updateTitle()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun showToast(@StringRes messageId: Int) {
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show()
    }

    /**
     * Synchronized because it is called from several coroutines. For example, with REQUESTING_VM
     * and REQUESTING_VM_CALL_TO both set, clearing one still leaves a nonzero value, so the
     * spinner stays on and editing stays blocked until the other is cleared.
     */
    @Synchronized
    override fun showLoading(content: LoadingContent, loading: Boolean) {
        if (loading) {
            loadingFlags.add(content.flag)
        } else {
            loadingFlags.remove(content.flag)
        }
        // True means idle: the refresh indicator is shown only when false, and the children may
        // edit only when true.
        val shouldRefreshLoading = loadingFlags.value == 0
        binding.refreshLayout.isRefreshing = !shouldRefreshLoading
        getAttendeesPresenter()?.setAllowModify(shouldRefreshLoading)
        getDetailPresenter()?.setAllowModify(shouldRefreshLoading)

        logDebug(
            "showLoading -> content:$content, loading:$loading, refresh Loading, flag:${loadingFlags.value.toString(2)}b"
        )
    }

    /**
     * Returns a nullable type although the field is set at construction, so callers use safe calls
     * throughout.
     */
    private fun getDetailPresenter(): EditDetailChild? {
        return detailPresenter
    }

    private fun getAttendeesPresenter(): EditAttendeesChild? {
        return attendeesPresenter
    }

    /**
     * New meetings (no initialId, or an empty one) are saved and updates go through
     * updateVirtualMeeting; either success closes the screen. A failure shows the localized
     * message in a toast and keeps the screen open. The outer finally clears SUBMITTING_VM even if
     * the catch block itself throws.
     */
    override suspend fun submitVM(vm: VirtualMeeting) {
        withContext(networkContext) {

            try {
                try {
                    logDebug("submitVM: $vm")
                    showLoading(LoadingContent.SUBMITTING_VM, true)
                    // Local copy so the null and empty checks smart-cast against a stable value.
                    val initialId = initialId
                    if (initialId == null || initialId.isEmpty()) {
                        repository.saveVirtualMeeting(vm)
                        finishWithResult(FinishAction.CREATED, vm)
                    } else {
                        repository.updateVirtualMeeting(vm)
                        finishWithResult(FinishAction.EDITED, vm)
                    }
                } catch (e: Exception) {
                    val msg = getString(
                            R.string.vm_error_submission_failed,
                            e.localizedMessage
                    )
                    showToast(msg)
                    logError("Inner crash captured: $e")
                }
            } finally {
                showLoading(LoadingContent.SUBMITTING_VM, false)
            }
        }
    }

    override fun showDetailPage() {
        binding.container.setCurrentItem(0, true)
    }

    override fun showAttendeesPage() {
        binding.container.setCurrentItem(1, true)
    }

    /**
     * Reacts only to a VMNetworkException with a non-empty error map, and only its first key in
     * iteration order counts: "attendees" opens the attendees page, and any other key opens the
     * details page.
     */
    private fun handleNetworkError(e: Throwable) {
        if (e is VMNetworkException) {
            val error = e.error
            if (error != null && error.isNotEmpty()) {
                for ((key, _) in error.entries) {
                    if (key == "attendees") {
                        showAttendeesPage()
                        return
                    } else {
                        showDetailPage()
                        return
                    }
                }
            }
        }
    }

    /**
     * Flushes pending input and copies both presenters' changes into vm, which mutates currentVM,
     * before checking anything. Checks run in order: title, attendees, then dates, and only the
     * first failure is shown. checkNotNull throws IllegalStateException if a presenter is missing.
     */
    override fun validateVM(vm: VirtualMeeting): Boolean {
        checkNotNull(getDetailPresenter())
        checkNotNull(getAttendeesPresenter())
        getDetailPresenter()?.commitInput()
        getDetailPresenter()?.applyChangesTo(vm)
        getAttendeesPresenter()?.applyChangesTo(vm)
        val start = vm.startTimeDate
        val end = vm.stopTimeDate
        val title = vm.title

        if (title.isNullOrEmpty()) {
            showDetailPage()
            getDetailPresenter()?.showError(ContentType.TITLE, getString(R.string.vm_validation_error_empty_name))
            return false
        }
        val invalidAttendees = validateAttendees(vm.attendees)
        if (invalidAttendees != null) {
            showToast(invalidAttendees)
            return false
        }
        if (start == null || end == null) {
            showDetailPage()
            showToast(R.string.vm_validation_error_invalid_date_not_set)
            return false
        }
        // Only start strictly after end fails, so equal start and stop times pass.
        if (start.after(end)) {
            showDetailPage()
            showToast(R.string.vm_validation_error_invalid_date)
            return false
        }
        return true
    }

    /**
     * Returns an error message, or null when valid. An empty or null list also switches to the
     * attendees page; invalid emails do not switch pages. For example, two invalid attendees named
     * "A" and null give "A, " inside the message.
     */
    private fun validateAttendees(attendees: List<Attendee>?): String? {
        if (attendees.isNullOrEmpty()) {
            showAttendeesPage()
            return getString(R.string.vm_validation_error_attendee_list_empty)
        } else {
            val invalidEmailList = attendees.filter {
                !Validator.EMAIL.isValid(it.attendeeEmail)
            }
            if (invalidEmailList.isNotEmpty()) {
                val invalidEmailString = invalidEmailList.joinToString(", ") {
                    it.attendeeName ?: ""
                }
                return getString(
                        R.string.vm_validation_error_invalid_email,
                        invalidEmailString
                )
            }
        }
        return null
    }

    /**
     * Asks for confirmation first; only the positive button deletes, and the negative button just
     * closes the dialog. The menu passes null for noEmail, and the value is forwarded unchanged to
     * the repository.
     */
    override fun deleteVM(noEmail: Boolean?) {
        val activity = this
        alert(
                R.string.virtual_meeting_detail_dialog_remove_vm_message,
                R.string.virtual_meeting_detail_dialog_remove_vm_title
        ) {
            positiveButton(R.string.virtual_meeting_detail_dialog_remove_send_email_yes) {
                activity.actuallyDeleteVM(noEmail)
            }
            negativeButton(R.string.virtual_meeting_detail_dialog_remove_send_email_no) {
            }
        }.show()
    }

    /**
     * A meeting that started in CREATE was never stored, so it just closes as CANCELLED. Otherwise
     * it issues a one-id remote delete. A missing initialId throws inside the networkContext
     * coroutine, which reaches NetworkExceptionHandler. On failure the screen stays open and the
     * finally still clears DELETING_VM.
     */
    private fun actuallyDeleteVM(noEmail: Boolean?) {
        if (initialMode != Mode.CREATE) {
            launch(networkContext) {
                showLoading(LoadingContent.DELETING_VM, true)
                try {
                    repository.virtualMeetingDelete(
                        listOf(
                            initialId
                                ?: throw IllegalStateException("unable to get initialId while initialMode is not create but:$initialMode")
                        ), noEmail
                    )
                    finishWithResult(FinishAction.DELETED, currentVM)
                } finally {
                    showLoading(LoadingContent.DELETING_VM, false)
                }
            }
        } else {
            finishWithResult(FinishAction.CANCELLED, initialVM)
        }
    }

    /**
     * Only CANCELLED maps to RESULT_CANCELED; every other action is RESULT_OK. The action is sent
     * as an ordinal, so reordering FinishAction changes what callers decode.
     */
    override fun finishWithResult(action: FinishAction, vm: VirtualMeeting?) {
        val result = if (action == FinishAction.CANCELLED) Activity.RESULT_CANCELED else Activity.RESULT_OK
        val data = Intent().apply {
            putExtra("virtual_meeting_finish_action", action.ordinal)
            putExtra("virtual_meeting_id", vm?.id)
        }
        setResult(result, data)
        finish()
    }

    /**
     * Indices must match the pager titles; other positions throw.
     */
    private fun getPageFragment(position: Int): Fragment = when (position) {
        0 -> detailFragment
        1 -> attendeesFragment
        else -> throw Exception()
    }

    /**
     * Starts fetchStatus with async so it runs alongside the meeting load. A cached meeting is
     * shown at once; when there is no cache, or the cache has null or empty attendees, the full
     * meeting is fetched. A load failure shows a toast and closes the screen as CANCELLED.
     */
    private fun loadVM() {
        launch(networkContext)
        {
            showLoading(LoadingContent.REQUESTING_VM, true)
            val id = initialId
            // Requires parseIntent to have run first, because initialMode is read below.
            if (!this@VMEditActivity::initialMode.isInitialized) {
                throw IllegalStateException("initialMode hasn't been initialized, call parseIntent first")
            }
            showLoading(LoadingContent.REQUESTING_VM_CALL_TO, true)
            // If this child fails, await below rethrows the exception, which then reaches
            // NetworkExceptionHandler through the launch.
            val callTo = async { repository.fetchStatus() }
            // The create path builds a blank meeting; onInitialVMSet clears REQUESTING_VM in both
            // branches.
            if (initialMode == Mode.CREATE || id == null || id.isEmpty()) {
                onInitialVMSet(VirtualMeeting.newInstance())
            } else {
                try {
                    val cache = repository.findVirtualMeeting(id)
                    cache?.let { onInitialVMSet(it) }
                    if (cache == null || cache.attendees?.isNotEmpty() != true) {
                        logDebug("cached is null or attendee list is empty, requesting virtualMeetingGet()")
                        showLoading(LoadingContent.REQUESTING_VM_GET, true)
                        val vm = repository.virtualMeetingGet(id, false, null)
                        logDebug("start: ${vm.startTimeDate?.let { DateFormatter.format(it.time) }} stop: ${vm.stopTimeDate?.let { DateFormatter.format(it.time) }}")
                        showLoading(LoadingContent.REQUESTING_VM_GET, false)
                        // If the cache was already shown, the fetched meeting supplies only the
                        // attendees and does not replace the displayed copy.
                        if (initialVM == null) {
                            onInitialVMSet(vm)
                        }
                        // set initial attendees info when initialVM loaded
                        val attendees = vm.attendees ?: emptyList()
                        setInitialAttendees(attendees)
                    } else {
                        // set initial attendees info when initialVM loaded
                        val attendees = cache.attendees ?: emptyList()
                        setInitialAttendees(attendees)
                    }
                } catch (e: Exception) {
                    logError("error loading vm:${e.localizedMessage}")
                    showToast(getString(R.string.vm_error_unknown_network_failure) + (e.message ?: ""))
                    finishWithResult(FinishAction.CANCELLED, initialVM)
                } finally {
                    showLoading(LoadingContent.REQUESTING_VM_CALL_TO, false)
                }
            }
            try {
                getDetailPresenter()?.setCallTo(callTo.await())
            } finally {
                showLoading(LoadingContent.REQUESTING_VM_CALL_TO, false)
            }
        }
    }

    /**
     * Only the first call takes effect; later calls are logged and ignored but still clear
     * REQUESTING_VM. The presenter gets a duplicate so its edits never reach initialVM.
     */
    private fun onInitialVMSet(vm: VirtualMeeting) {
        logDebug("onInitialVMSet: $vm")
        val initialVM = initialVM
        if (initialVM != null) {
            logError("onInitialVMSet when initialVM is not null, skipping, initialVM:$initialVM, vm:$vm")
        } else {
            this.initialVM = vm
            val copyVM = vm.duplicate()
            getDetailPresenter()?.showVM(copyVM)
            currentVM = copyVM
        }
        showLoading(LoadingContent.REQUESTING_VM, false)
    }

    /**
     * With no id extra, or no extras at all, the mode is CREATE whatever mode extra was sent.
     * Otherwise the extra is read as a Mode ordinal; for example, -1 or any index greater than or
     * equal to Mode.values().size falls back to VIEW.
     */
    private fun parseIntent(intent: Bundle?) {
        // action -> create, edit, view
        // can be null if not require EXTRA, create vm?
        initialId = intent?.getString("virtual_meeting_id")
        initialMode = if (initialId == null) {
            Mode.CREATE
        } else {
            with(Mode.values()) {
                val index =
                        intent?.getInt("virtual_meeting_initial_mode", -1) ?: -1
                val nullable = if (index >= 0 && index < size) get(index) else null
                nullable ?: Mode.VIEW
            }
        }
        logDebug("initialMode: $initialMode")
        setCurrentMode(initialMode)
    }

    /**
     * Returns the modified flag. When modified, it shows a dialog whose OK closes as CANCELLED;
     * otherwise it closes straight away. In both cases currentVM is returned.
     */
    private fun confirmDiscardChanges(): Boolean {
        val activity = this
        val discard = { activity.finishWithResult(FinishAction.CANCELLED, activity.currentVM) }
        return modified.also {
            if (it) {
                alert(
                        R.string.virtual_meeting_modified_discard_changes_message,
                        R.string.virtual_meeting_modified_discard_changes_title
                ) {
                    positiveButton(android.R.string.ok) {
                        discard()
                    }
                    negativeButton(android.R.string.cancel) {
                    }
                }.show()
            } else {
                discard()
            }
        }
    }

    /**
     * Every change report from the children funnels here; it only ever moves the flag from false
     * to true.
     */
    @Synchronized
    override fun selectContentType(contentType: ContentType) {
        logDebug("markModified, contentType:${contentType}")
        if (!modified) {
            // mark modified
            modified = true
        }
    }

    /**
     * Order matters here: the binding must exist before views are set up, the presenters receive
     * ActivityControl before parseIntent pushes the first mode to them, and loadVM runs last
     * because it needs initialMode.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.enableEdgeToEdge(this)
        // setup view
        binding = ActivityVmEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // Tablets keep free rotation; phones are fixed to portrait.
        if (!DeviceUtils.isTablet(this)) {
            // Lock orientation to portrait.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        // disable refresh layout swipe
        binding.refreshLayout.isEnabled = false
        // setup tabs
        val tabs = binding.tabLayout
        with(tabs) {
            tabGravity = TabLayout.GRAVITY_FILL
            setupWithViewPager(binding.container)
            setSelectedTabIndicatorColor(ContextCompat.getColor(context, android.R.color.white))
        }

        // Set after setupWithViewPager; the TabLayout picks up the adapter change and creates the
        // two tabs from getPageTitle.
        binding.container.adapter = pagerAdapter
        // setup back callback
        onBackPressedDispatcher.addCallback(this, backPressCallback)
        // setup child
        getDetailPresenter()?.setActivityControl(this)
        getAttendeesPresenter()?.setActivityControl(this)

        parseIntent(intent.extras)
        loadVM()
    }

    /**
     * Visibility reflects currentMode at inflation; refreshOptionsMenu triggers this again on
     * every mode change.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_virtual_meeting_edit, menu)
        updateMenuVisibility(menu)
        return true
    }

    /**
     * Home goes through onBackPressed and therefore backPressCallback. Done validates and submits
     * when something was edited or when creating, and the submit success closes the screen; a
     * failed validation keeps the current mode. With nothing to submit, Done just switches to
     * VIEW.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        if (id == R.id.action_edit) {
            setCurrentMode(Mode.EDIT)
            return true
        }
        if (id == R.id.action_delete) {
            deleteVM(null)
            return true
        }
        if (id == R.id.action_done) {
            val vm = currentVM
            hideKeyboard()
            if (modified || initialMode == Mode.CREATE) {
                // validate & submit
                if (vm != null) {
                    if (validateVM(vm)) {
                        // Uses the plain scope; submitVM switches to networkContext itself.
                        launch { submitVM(vm) }
                    }
                    return true
                }
            }
            setCurrentMode(Mode.VIEW)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun refreshOptionsMenu() {
        invalidateOptionsMenu()
    }

    /**
     * INVALID maps to no title, so the previous title stays.
     */
    private fun updateTitle() {
        val resId = when (currentMode) {
            Mode.CREATE -> R.string.virtual_meeting_title_create
            Mode.EDIT -> R.string.virtual_meeting_title_edit
            Mode.VIEW -> R.string.virtual_meeting_title_view
            Mode.INVALID -> null
        }
        resId?.let {
            supportActionBar?.setTitle(it)
        }
    }

    /**
     * Keeps the original list and gives the presenter a separate mutable copy to edit.
     */
    private fun setInitialAttendees(list: List<Attendee>) {
        logDebug("setInitialAttendees: ${list.joinToString()}")
        initialAttendees = list
        attendees = ArrayList(list)
                        .apply {
                            getAttendeesPresenter()?.setAttendees(this)
                        }
    }

    /**
     * Items with other ids are skipped by continue and keep their visibility. For example, VIEW
     * with canEdit shows edit and hides done, while EDIT or CREATE shows done; delete depends only
     * on initialId and canDelete, not on the mode.
     */
    private fun updateMenuVisibility(menu: Menu) {
        val mode = currentMode
        if (mode == Mode.INVALID) {
            logError("unable to set menu visibility when mode is INVALID")
            with(menu.children.iterator()) {
                while (hasNext()) {
                    next().isVisible = false
                }
            }
            return
        }
        menu.run {
            val iterator = children.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                val visible = when (item.itemId) {
                    R.id.action_edit -> {
                        mode == Mode.VIEW && FeatureFlags.canEdit(this@VMEditActivity)
                    }
                    R.id.action_done -> {
                        mode != Mode.VIEW
                    }
                    R.id.action_delete -> {
                        // create vm should not show delete button at all
                        initialId != null && FeatureFlags.canDelete(this@VMEditActivity)
                    }
                    else -> continue
                }
                item.isVisible = visible
            }
        }
    }

    companion object {
        /**
         * The default mode is CREATE without an id and VIEW with one, matching parseIntent's
         * fallbacks. It returns the request code 1002 so the caller can match it in
         * onActivityResult.
         */
        fun start(
                activity: BaseActivity,
                id: String? = null,
                mode: Mode = if (id == null) Mode.CREATE else Mode.VIEW
        ): Int {
            return with(activity) {
                Intent(this, VMEditActivity::class.java).apply {
                    putExtra("virtual_meeting_id", id)
                    putExtra("virtual_meeting_initial_mode", mode.ordinal)
                }.let {
                    startActivityForResult(it, 1002)
                    1002
                }
            }

        }

    }

    /**
     * Registered under the CoroutineExceptionHandler key so that coroutines launched with
     * networkContext send uncaught exceptions here. It logs the exception, shows a generic failure
     * toast with the exception message appended, and then lets handleNetworkError choose a page.
     */
    private class NetworkExceptionHandler(private val activity: VMEditActivity) :
            AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logError("networkContext exception were thrown: ${exception.javaClass.simpleName}, msg:${exception.message}")
            activity.showToast(activity.getString(R.string.vm_error_unknown_network_failure) + (exception.message ?: ""))
            activity.handleNetworkError(exception)
        }
    }

}
