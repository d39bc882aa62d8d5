/*
 * Backs a profile screen. It exposes LiveData for errors, presence, avatar, login progress,
 * loading and ringtone title, and derives the display name and user id from the messaging and
 * profile stores. Construction captures the activity, application and preferences, then runs
 * start(), which loads saved login credentials and refreshes the ringtone title. Avatar and
 * QR-login actions go through the permission validator, and the listeners it calls back act on
 * this model. Call-related actions route through checkCallsAndRun, which either raises a warning
 * while calls are active or terminates calls and signs out at once.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import android.preference.PreferenceManager

import com.welsanor.call.LinphoneManager
import com.welsanor.frsiplibrary.network.ProfileRefresher
import com.welsanor.frsiplibrary.profile.LoginCredentials
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.messaging.common.Messaging

import welsanor.com.root.R

import org.linphone.RootApplication
import org.linphone.setup.AbstractLoginFragment

class AvatarProfileViewModel
    (activity: Activity, scheduleRepository: ScheduleRepository, showScheduleEnabled: Boolean, showPttEnabled: Boolean, settingsCallback: SettingsContract.SettingsCallback,
     permissionsValidator: TransferTabListener) : BaseViewModel() {
    private val mActivity: Activity
    private var mSettingsCallback: SettingsContract.SettingsCallback
    private val mPreferences: SharedPreferences
    // Set by the avatar picker and chooser listeners to a failure message; starts as an empty
    // string.
    val errorMessage = MutableLiveData("")
    private var mUserId: String? = ""
    val presenceStatus = MutableLiveData<PresenceStatusUpdate>()
    val avatarFetched = MutableLiveData(false)
    val loginProgress = MutableLiveData(false)
    var showCallNotice = MutableLiveData(false)
        private set
    var callWarningVisible = MutableLiveData(false)
        private set
    // Set by checkCallsAndRun to terminate calls and sign out. When active calls block that
    // action, it is left stored here instead of being run.
    var pendingAction: Runnable? = null
        private set
    private var mDisplayName: String? = ""
    private var mTaskManager: ScheduleRepository
    private var mShowScheduleEnabled: Boolean
    private var mFollowMyScheduleText: String? = ""
    private var mShowPttEnabled: Boolean
    // Stays true until start() sees a registered device without SIP; after that, start() no longer
    // reloads credentials.
    private var mAutoRefreshNeeded = true
    var isLoading = MutableLiveData(false)
        private set
    var errorFlag = MutableLiveData(false)
        private set
    val ringtoneTitle = MutableLiveData("")

    // Permissions
    private var mPermissionsValidator: TransferTabListener
    // Also read by the avatar listeners; assigned from the activity's application in init.
    internal val mApplication: Application?

    // Avatar picker
    internal lateinit var mImageChooserManager: ImageChooserManager

    private var isTabletEnabled = false
    var isSipEnabledFlag = false
        private set
    private var tabletTest = false
    private var mDeviceRegistered = false

    // Every field is assigned before start() runs at the end, because start() reads
    // mAutoRefreshNeeded, isSipEnabledFlag, mDeviceRegistered, mPreferences and mActivity.
    init {
        mActivity = activity
        mApplication = mActivity.application
        mTaskManager = scheduleRepository
        mFollowMyScheduleText = mActivity.getString(R.string.follow_my_schedule)
        mShowScheduleEnabled = showScheduleEnabled
        mShowPttEnabled = showPttEnabled
        mSettingsCallback = settingsCallback
        mPermissionsValidator = permissionsValidator
        isTabletEnabled = DeviceUtils.isTablet(mActivity)
        isSipEnabledFlag = FeatureFlags.isSipEnabled()
        tabletTest = false
        mDeviceRegistered = Profile.isDeviceRegistered(mApplication)
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mApplication)
        mUserId = Messaging.getInstance().getLocalUserId(mApplication)
        start()
    }

    // Prefers the messaging display name, and an empty one falls back to the profile username, so
    // "" becomes the stored username. For a RootApplication, the result is then passed through
    // getDomainForUser. The final value is also cached in mDisplayName.
    val displayName: String?
        get() {
            var name = Messaging.getInstance().getDisplayName(mApplication)
            if (name!!.length == 0) {
                name = Profile.getUsername(mApplication)
            }
            mDisplayName = name
            val app = mApplication
            if (app is RootApplication) {
                mDisplayName = app.getDomainForUser(name)
            }
            return mDisplayName
        }

    val presenceCode: Int
        get() = AppSettings.getPresenceState(mApplication)

    val presenceStatusText: String
        get() = AppSettings.getPresenceStatus(mApplication)

    // Uses the same fallback as displayName: an empty local messaging id is replaced by the
    // profile username, but with no domain mapping.
    val userId: String
        get() {
            var userId = Messaging.getInstance().getLocalUserId(mApplication)
            if (userId!!.length == 0) {
                userId = Profile.getUsername(mApplication)
            }
            return userId!!
        }

    // When tabletTest is set, only the notice is raised; otherwise the call check and sign-out
    // path runs.
    fun requestCall() {
        if (tabletTest) {
            showCallNotice.value = true
            return
        }
        checkCallsAndRun()
    }

    fun setLoginProgress(loginProgress: Boolean) {
        this.loginProgress.value = loginProgress
    }

    fun setPresenceStatus(statusCode: Int, status: String) {
        presenceStatus.value = PresenceStatusUpdate(statusCode, status)
    }

    // Uses the same request argument as requestQrLogin; the listener passed in decides what
    // happens once permission is granted, which here is an image-options dialog.
    fun requestAvatarImage(activity: Activity) {
        mPermissionsValidator.requestPermission(1, AvatarPickerPermissionListener(activity, this))
    }

    // Reads the ringing-tone preference, falling back to RingtoneDefaults' URI, and publishes a
    // title for it.
    fun updateRingtoneTitle() {
        val app = mApplication

        // Get selected ringtone from preferences
        val uriString = mPreferences.getString(
                mActivity.getString(R.string.pref_ringing_tone),
                RingtoneDefaults.getDefaultRingtoneUri(app))
        val title: String?
        val defaultRingtone = mActivity.getString(R.string.ringtone_default)

        // Check if default ringtone is used
        title = if (!FeatureFlags.isSipEnabled() && uriString == "com.welsanor.settings.RootSettingsPresenter.WELSANOR_RINGING_TONE") {
            defaultRingtone
        } else {
            val ringtone = RingtoneManager.getRingtone(app, Uri.parse(uriString))
            // A URI the ringtone manager cannot resolve yields null, and null is published as the
            // title.
            ringtone?.getTitle(app)
        }
        ringtoneTitle.value = title
    }

    fun isPttEnabled(): Boolean = mShowPttEnabled

    fun hasPttGroup(): Boolean {
        return mPreferences.getBoolean(mActivity.getString(R.string.pref_has_ptt_group), false)
    }

    // Called from init and callable again. Later calls stop loading credentials once the device is
    // registered without SIP, but still refresh the ringtone title each time.
    fun start() {
        // Load saved login credentials while a refresh is due
        if (mAutoRefreshNeeded) {
            loadLoginCredentials()
        }

        // No further refreshes once registered without SIP
        if (!isSipEnabledFlag && mDeviceRegistered) {
            mAutoRefreshNeeded = false
        }

        updateRingtoneTitle()
    }

    // loginProgress reads false while loading and true afterwards. The database is queried only
    // when the shared static list is null or empty, so a non-empty list is reused as is.
    fun loadLoginCredentials() {
        setLoginProgress(false)
        val profileList: ArrayList<LoginCredentials>? = AbstractLoginFragment.savedCredentials
        if (profileList == null || profileList.size < 1) {
            AbstractLoginFragment.savedCredentials = ProfileDatabase.Companion.getInstance(mApplication).getProfilesSortedByServer()
        }
        setLoginProgress(true)
    }

    fun fetchAvatar() {
        // The completion passes this model to onAvatarFetched, which sets avatarFetched to true;
        // mApplication must be non-null here.
        AvatarLoader.loadAvatar(mApplication!!, Profile.getUsername(mApplication)) { onAvatarFetched(this) }
    }

    fun requestQrLogin(activity: Activity) {
        mPermissionsValidator.requestPermission(1, QrLoginPermissionListener(activity))
    }

    // The action is built first, so pendingAction is set in both branches. With 2 active calls,
    // only the warning flag is raised and the action is not run. With zero calls or no core, it
    // runs at once.
    fun checkCallsAndRun() {
        val lpCore = LinphoneManager.getCore()
        pendingAction = Runnable { terminateCallsAndExit(mApplication) }
        // Show warning if there is ongoing call
        if (lpCore != null && lpCore.callsNb > 0) {
            Logger.logFormatted("on going call, size: %d", lpCore.callsNb)
            callWarningVisible.value = true
            return
        }

        // Run logout if no ongoing call
        pendingAction!!.run()
    }

    // isLoading goes true for the request and back to false in either callback. An error also
    // raises errorFlag, and success requests a sign-out with false on a RootApplication.
    fun refreshProfile() {
        isLoading.value = true
        ProfileRefresher.refresh(mApplication, Profile.getUsername(mApplication), object : ProfileRefresher.Callback {
            override fun onSuccess() {
                val app = mApplication
                if (app is RootApplication) {
                    app.requestSignOut(false)
                }
                isLoading.value = false
            }

            override fun onError(errorMsg: String) {
                isLoading.value = false
                errorFlag.value = true
            }
        })
    }

    companion object {
        /**
         * Ends every call when a core exists, then requests sign-out with true; for an application
         * that is not a RootApplication, only the calls are terminated.
         */
        private fun terminateCallsAndExit(application: Application?) {
            val lpCore = LinphoneManager.getCore()
            lpCore?.terminateAllCalls()
            if (application is RootApplication) {
                application.requestSignOut(true)
            }
        }

        private fun onAvatarFetched(viewModel: AvatarProfileViewModel) {
            Logger.log("Avatar Fetched")
            viewModel.avatarFetched.value = true
        }
    }

}
