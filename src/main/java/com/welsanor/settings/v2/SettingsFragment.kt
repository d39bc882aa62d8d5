/*
 * Builds the settings screen: it inflates the layout, binds each row, and opens the activity class
 * named by RootMainActivity.settingsActivityClass with a "type" extra naming the Category to show.
 * Row visibility comes from AppSettings and DeviceUtils checks made once, when the view is
 * created. A lazily built AvatarProfileViewModel supplies presence, avatar, ringtone and sign-out
 * state as LiveData observed on the view lifecycle; one-shot flags are reset to false after they
 * are handled so a redelivered value does not act twice. Sign-out runs button → requestCall →
 * showCallNotice → dialog → refreshProfile or checkCallsAndRun, while callWarningVisible leads to
 * a confirm dialog that runs pendingAction. The host must be a RootMainActivity because the
 * fragment casts its activity throughout.
 */
package com.welsanor.settings.v2

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.welsanor.frsiplibrary.custom.views.PresenceView
import com.welsanor.frsiplibrary.custom.views.RoundImageView
import com.welsanor.frsiplibrary.presence.PresenceHelper
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource
import com.welsanor.settings.v2.RootSettingsCategoryActivity.Category
import com.google.android.material.snackbar.Snackbar
import welsanor.com.root.R
import org.linphone.RootMainActivity
import org.linphone.setup.RootChangePasswordActiveActivity
import org.linphone.setup.RootLoginActivity
import unnamed.AppSettings
import unnamed.AvatarLoader
import unnamed.AvatarProfileViewModel
import unnamed.DeviceUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import unnamed.Logger
import unnamed.PermissionChecker
import unnamed.ScheduleRepository

class SettingsFragment : Fragment() {

    /**
     * Built on first access, which is in onViewCreated, so requireActivity succeeds. It is
     * constructed directly rather than through a ViewModelProvider, so it lives only as long as
     * this fragment instance. The cast to RootMainActivity throws if another activity hosts the
     * fragment. The call-forward argument is true only when forwarding is supported and
     * PermissionChecker grants it; the call subtitle below uses the same test.
     */
    val viewModel by lazy {
        AvatarProfileViewModel(
            requireActivity(),
            ScheduleRepository.getInstance(
                requireActivity(),
                ScheduleRemoteDataSource.getInstance(
                    requireActivity(),
                    AppSettings.isHttpNumberingPlanUsed(requireActivity()),
                    AppSettings.getStoredServerTimezone(requireActivity()).toInt()
                )
            ),
            AppSettings.isMessagingEnabled(requireActivity()),
            if (RootLoginActivity.callForwardSupported) PermissionChecker.isGranted(requireActivity()) else false,
            requireActivity() as RootMainActivity,
            (requireActivity() as RootMainActivity).permissionFragment
        )
    }
    /**
     * Header views are assigned in onViewCreated; onStart and updateHeader read them, which works
     * because onStart runs after the view exists.
     */
    lateinit var profileImageView: RoundImageView
    lateinit var titleTextView: TextView
    lateinit var summaryTextView: TextView
    lateinit var presenceView: PresenceView

    /**
     * Created on the first showLogoutSnackbar call and reused after that, so it stays bound to the
     * view that existed at that moment.
     */
    private var logoutSnackbar: Snackbar? = null

    /**
     * Row views, all assigned in onViewCreated before any listener or observer can touch them.
     */
    lateinit var changePassword: LinearLayout
    lateinit var notification: RelativeLayout
    lateinit var ringtoneName: TextView
    lateinit var notificationTitle: TextView
    lateinit var changedStatus: LinearLayout
    lateinit var contacts: LinearLayout
    lateinit var scanQRCode: LinearLayout
    lateinit var numbering: LinearLayout
    lateinit var pushToTalk: LinearLayout
    lateinit var call: LinearLayout
    lateinit var chat: LinearLayout
    lateinit var healthCare: LinearLayout
    lateinit var healthCareCard: CardView

    lateinit var signOut: Button
    lateinit var about: LinearLayout
    /**
     * Lazy single instances, so the receiver registered in onStart is the same object unregistered
     * in onStop.
     */
    val avatarChangedReceiver: AvatarChangedReceiver by lazy { AvatarChangedReceiver() }
    val loginFinishedReceiver: LoginFinishedReceiver by lazy { LoginFinishedReceiver() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.settings_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // UI References.
        profileImageView = view.findViewById(android.R.id.icon)
        titleTextView = view.findViewById(android.R.id.title)
        summaryTextView = view.findViewById(android.R.id.summary)
        presenceView = view.findViewById(R.id.status)

        //Profile Image view related observe
        viewModel.presenceStatus.observe(viewLifecycleOwner, Observer {
            // A null presence leaves the current icon unchanged.
            if (it == null) return@Observer

            // Change presence status icon only.
            presenceView.setStatusIconOnly(it.state, it.status)
        })

        // Errors are only logged, never shown to the user.
        viewModel.errorMessage.observe(viewLifecycleOwner, Observer {
            Logger.log(it)
        })

        // Avatar view flag observe
        viewModel.avatarFetched.observe(viewLifecycleOwner, Observer {
            // avatarFetched is a one-shot trigger. Resetting it to false stops a re-attached
            // observer from reloading on the stale true; the false that this delivers is ignored.
            if (it == true) {
                AvatarLoader.load(requireContext(), profileImageView,
                    Profile.getUsername(context),
                    R.drawable.user_avatar_default, false)
                viewModel.avatarFetched.value = false
            }
        })
        // Initialize UI.
        AvatarLoader.load(requireContext(), profileImageView,
            Profile.getUsername(context),
            R.drawable.user_avatar_default, false)
        // The avatar above is loaded once up front, so a default or cached image shows before any
        // fetch. A tap only hands the request to the view model.
        profileImageView.setOnClickListener {
            viewModel.requestAvatarImage(requireActivity())
        }

        changePassword = view.findViewById(R.id.llChangePassword)
        // The row is shown only when change-password is active and the device is not a tablet.
        changePassword.isVisible = AppSettings.isChangePasswordActive(activity) && !DeviceUtils.isTablet(requireContext())

        changePassword.setOnClickListener {
            startActivity(Intent(activity, RootChangePasswordActiveActivity::class.java))
        }
        notification = view.findViewById(R.id.rlNotification)
        ringtoneName = view.findViewById(R.id.tvRingtoneName)
        notificationTitle = view.findViewById(R.id.tvNotificationTitle)

        // Every category row follows this pattern: one settings activity class, with the "type"
        // extra selecting which Category it opens.
        notification.setOnClickListener {
            val intent = Intent(activity, (activity as RootMainActivity).settingsActivityClass)
            intent.putExtra("type", Category.NOTIFICATION)
            startActivity(intent)
        }

        changedStatus = view.findViewById(R.id.llChangedStatus)
        // The row is shown only when the server version check passes.
        changedStatus.isVisible = AppSettings.isServerVersionAtLeast53(context)

        changedStatus.setOnClickListener {
            val intent = Intent(activity, (activity as RootMainActivity).settingsActivityClass)
            intent.putExtra("type", Category.CHANGE_STATUS)
            startActivity(intent)
        }

        // The broadcast row has no field and no visibility rule, so it keeps the layout's
        // visibility.
        view.findViewById<View>(R.id.rlBroadcast).setOnClickListener {
            val intent = Intent(activity, (activity as RootMainActivity).settingsActivityClass)
            intent.putExtra("type", Category.BROADCAST_MESSAGE)
            startActivity(intent)
        }

        contacts = view.findViewById(R.id.llContacts)
        view.findViewById<TextView>(R.id.contacts_sub_categories).text =
            getString(R.string.contacts_settings)

        contacts.setOnClickListener {
            val intent = Intent(activity, (activity as RootMainActivity).settingsActivityClass)
            intent.putExtra("type", Category.CONTACTS)
            startActivity(intent)
        }

        scanQRCode = view.findViewById(R.id.llScanQRCode)
        // QR login is passed to the view model along with the activity.
        scanQRCode.setOnClickListener { viewModel.requestQrLogin(requireActivity()) }
        numbering = view.findViewById(R.id.llNumbering)
        view.findViewById<TextView>(R.id.num_sub_categories)
            .text = String.format(getString(R.string.current_status))
        numbering.setOnClickListener {
            val intent = Intent(activity, (activity as RootMainActivity).settingsActivityClass)
            intent.putExtra("type", Category.NUMBERING)
            startActivity(intent)
        }
        // The row is only ever hidden here; when the plan is enabled, it keeps the layout's
        // default visibility.
        if (!AppSettings.isHttpNumberingPlanEnabled(requireContext())) {
            numbering.isVisible = false
        }
        pushToTalk = view.findViewById(R.id.llPTT)

        view.findViewById<TextView>(R.id.ptt_sub_categories).text = String.format(
            getString(R.string.push_to_talk_dnd)
                    + ", " + getString(R.string.push_to_talk_control_with_headset)
        )

        // Both the device capability and the view model's PTT flag must be true.
        pushToTalk.isVisible = DeviceUtils.isPttSupported(requireContext()) && viewModel.isPttEnabled()
        pushToTalk.setOnClickListener {
            val intent = Intent(activity, (activity as RootMainActivity).settingsActivityClass)
            intent.putExtra("type", Category.PTT)
            startActivity(intent)
        }

        call = view.findViewById(R.id.llCall)

        // The forwarding entry appears in the subtitle only when forwarding is supported and
        // permission is granted. Otherwise the subtitle lists only rate and pickup group.
        view.findViewById<TextView>(R.id.call_sub_categories).text =
            if (RootLoginActivity.callForwardSupported && PermissionChecker.isGranted(requireActivity()))
                String.format(
                    getString(R.string.call_rate)
                            + ", " + getString(R.string.call_forward)
                            + ", " + getString(R.string.title_pickup_group_setting)
                )
            else String.format(
                getString(R.string.call_rate)
                        + ", " + getString(R.string.title_pickup_group_setting)
            )

        call.setOnClickListener {
            val intent = Intent(activity, (activity as RootMainActivity).settingsActivityClass)
            intent.putExtra("type", Category.CALL)
            startActivity(intent)
        }

        chat = view.findViewById(R.id.llChat)
        // The click listener is attached only when the row is visible, so a hidden chat row has no
        // handler.
        if (AppSettings.isMessageArchiveEnabled(context)) {
            chat.visibility = View.VISIBLE
            chat.setOnClickListener {
                val intent = Intent(activity, (activity as RootMainActivity).settingsActivityClass)
                intent.putExtra("type", Category.CHAT)
                startActivity(intent)
            }
        } else {
            chat.visibility = View.GONE
        }

        healthCareCard = view.findViewById(R.id.HealthCareCard)
        // This is the reverse of the change-password rule: the health-care card is hidden on
        // phones and otherwise keeps the layout's visibility.
        if (!DeviceUtils.isTablet(requireContext()))
            healthCareCard.visibility = View.GONE
        healthCare = view.findViewById(R.id.llHealthCare)
        view.findViewById<TextView>(R.id.health_care_sub_categories).text =
            String.format(
                getString(R.string.presence) + ", " + getString(R.string.health_care_alert)
            )

        healthCare.setOnClickListener {
            val intent = Intent(activity, (activity as RootMainActivity).settingsActivityClass)
            intent.putExtra("type", Category.HEALTH_CARE)
            startActivity(intent)
        }

        signOut = view.findViewById(R.id.btn_SignOut)
        // Only an exact true enables sign-out; both null and false disable the button.
        viewModel.loginProgress.observe(viewLifecycleOwner, Observer {
            signOut.isEnabled = it == true
        })
        // The tap does not sign out directly. The dialog appears only once the view model sets
        // showCallNotice to true (observed below).
        signOut.setOnClickListener {
            viewModel.requestCall()
        }

        about = view.findViewById(R.id.llAbout)
        about.setOnClickListener {
            (activity as RootMainActivity).selectAboutMenu()
        }


    // Observe viewmodel.
        viewModel.showCallNotice.observe(viewLifecycleOwner, Observer {
            // The flag is cleared before the dialog opens, so a redelivered true cannot open a
            // second dialog.
            if (it == true){
                viewModel.showCallNotice.value = false
                showSignOutDialog()
            }
        })
        viewModel.isLoading.observe(viewLifecycleOwner, Observer {
            // A null loading value counts as false and dismisses the progress snackbar.
            showLogoutSnackbar(it == true)
        })
        // The error message is shown once, and then the flag is cleared for the same one-shot
        // reason as above.
        viewModel.errorFlag.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                Snackbar.make(
                    view,
                    "Failed to logout all devices. Please try again later.",
                    Snackbar.LENGTH_LONG
                ).show()
                viewModel.errorFlag.value = false
            }
        })
        // Observe latest ringtone title from viewmodel.
        viewModel.ringtoneTitle.observe(viewLifecycleOwner, Observer {
            ringtoneName.text = it
        })

        // The view model raises this flag when it needs confirmation; OK in that dialog runs
        // pendingAction.
        viewModel.callWarningVisible.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                viewModel.callWarningVisible.value = false
                showSignOutConfirm()
            }
        })
        // Show appropriate texts with SIP Enabled data.
        updateNotificationTitle(viewModel.isSipEnabledFlag)
        updatePresence()
    }

    /**
     * Chooses the notification row title from the SIP flag: in-app wording when true, general
     * preferences wording when false.
     */
    private fun updateNotificationTitle(enabled: Boolean) {
        if (enabled)
            notificationTitle.setText(R.string.in_app_notifications)
        else
            notificationTitle.setText(R.string.preferences_notifications)
    }

    /**
     * SnackbarLayout is a restricted support-library type, hence the lint suppression for the cast
     * below.
     */
    @SuppressLint("RestrictedApi")
    private fun showLogoutSnackbar(visible: Boolean) {
        // The snackbar is built once, and the ProgressBar is added only at build time, so repeated
        // loading updates never stack extra spinners. LENGTH_INDEFINITE keeps it on screen until
        // isLoading turns false.
        if (logoutSnackbar == null) {
            logoutSnackbar = Snackbar.make(
                requireView(),
                "Logging out all devices..",
                Snackbar.LENGTH_INDEFINITE
            )

            val view = logoutSnackbar!!.view as Snackbar.SnackbarLayout
            val progress = ProgressBar(activity)
            view.addView(progress)
        }

        if (visible) logoutSnackbar?.show()
        else logoutSnackbar?.dismiss()
    }

    /**
     * OK runs the view model's pendingAction if one is set, and does nothing when it is null.
     * Cancel only closes the dialog.
     */
    fun showSignOutConfirm() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.setting_terminate_call_sign_out_dialog_title)
            .setMessage(R.string.setting_terminate_call_sign_out_dialog_message)
            .setPositiveButton(android.R.string.ok, { dialog, _ ->
                viewModel.pendingAction?.run()
            })
            .setNegativeButton(android.R.string.cancel, { dialog, _ ->
                // Do nothing.
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    /**
     * Builds the sign-out warning with a custom layout that holds the "all devices" checkbox.
     */
    private fun showSignOutDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.warning)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_signout, null)
        val cb = dialogLayout.findViewById(R.id.cbSignoutFromAllDevices) as CheckBox
        builder.setView(dialogLayout)
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setNegativeButton(R.string.cancel_add) { dialog, _ ->
            dialog.dismiss()
        }
        builder.setPositiveButton(R.string.continue_text) { dialog, _ ->
            dialog.dismiss()
            // The checkbox is read when Continue is tapped, not when the dialog is built. Checked
            // calls refreshProfile; unchecked calls checkCallsAndRun.
            if (cb.isChecked) {
                viewModel.refreshProfile()
            } else {
                viewModel.checkCallsAndRun()
            }
        }
        builder.show()
    }

    /**
     * The header is refreshed on every start, so name, id and ringtone changes made in other
     * screens show on return.
     */
    override fun onStart() {
        super.onStart()
        updateHeader()
        // Receivers are registered in onStart and removed in onStop. Avatar and login broadcasts
        // sent while the fragment is stopped are therefore not received.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(avatarChangedReceiver, IntentFilter("com.welsanor.messaging.broadcast.user.avatar.changed"))
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(loginFinishedReceiver, IntentFilter("com.welsanor.messages.msg.im.login.finished"))

        (activity as RootMainActivity).selectSettingsMenu()
        // Sets the icon at once from the view model's cached code and text, without waiting for
        // the presenceStatus LiveData to emit.
        presenceView.setStatusIconOnly(viewModel.presenceCode, viewModel.presenceStatusText)
    }

    /**
     * Unregistering mirrors onStart and uses the same lazy instances.
     */
    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(avatarChangedReceiver)
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(loginFinishedReceiver)
    }

    /**
     * Copies the display name and user id from the view model; the ringtone title comes back
     * asynchronously through the ringtoneTitle observer.
     */
    fun updateHeader() {
        titleTextView.text = viewModel.displayName
        summaryTextView.text = viewModel.userId
        viewModel.updateRingtoneTitle() // Update latest ringtone name.
    }

    /**
     * On servers that pass the version check, it observes the shared presence map tied to the view
     * lifecycle; each call adds another observer. On older servers it reads state and status from
     * AppSettings once, with no observation.
     */
    fun updatePresence() {
        if (AppSettings.isServerVersionAtLeast53(context)) {
            PresenceHelper.getInstance(requireContext())
                .presenceMap.observe(viewLifecycleOwner, Observer { map ->
                    val username = Profile.getUsername(context)
                    // Only the entry for the signed-in username is used; map updates for other
                    // users are ignored.
                    if (map != null && map.containsKey(username)) {
                        // Missing fields fall back to defaults. For example, an entry holding only
                        // "state": 2 gives state 2 and an empty status.
                        val state = map[username]?.optInt("state", 0) ?: 0
                        val status = map[username]?.optString("status", "") ?: ""
                        viewModel.setPresenceStatus(state, status)
                    }
                })
        } else {
            val state = AppSettings.getPresenceState(context)
            val status = AppSettings.getPresenceStatus(context)
            viewModel.setPresenceStatus(state, status)
        }
    }

    // Avatar refresh receiver.
    inner class AvatarChangedReceiver : BroadcastReceiver() {
        /**
         * Matches the action and checks that the fragment still has an activity, so a late
         * broadcast after detach does nothing.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.welsanor.messaging.broadcast.user.avatar.changed" && activity != null) {
                // Refresh avatar.
                viewModel.fetchAvatar()
            }
        }
    }

    // Login done receiver.
    inner class LoginFinishedReceiver : BroadcastReceiver() {
        /**
         * Same guard as the avatar receiver; the avatar is fetched again after login completes.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.welsanor.messages.msg.im.login.finished" && activity != null) {
                // Reload avatar after login process.
                viewModel.fetchAvatar()
            }
        }
    }
}
