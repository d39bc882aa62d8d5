/*
 * Process-wide feature switches: configure copies its flags and two strings into private fields,
 * and most queries read or derive from them. Before configure runs every flag is false, so
 * hasPushSupport is false while isDeviceRegisterDisabled and isBlindTransferOnly are true. Other
 * queries return constants, read the isTablet resource or ask AppSettings, FeatureFlags,
 * PermissionUtils or LicenseUtils, so their answers don't depend on configure; isPttEnabled and
 * shouldLockOrientation are plain aliases of isPttSupported and isTablet. isBlockingSupported is
 * true only when the application object is a MessagingApplication whose featureFlags map holds
 * true under "blocking"; a missing map or key gives false.
 */
package unnamed

import android.content.Context

/**
 * What this app offers, as its Application declares it at start (configure), and traits of the
 * device that change it.
 */
object DeviceUtils {
    /**
     * Backs isPresenceSupported, which returns it unchanged.
     */
    private var presence = false
    /**
     * Returned as is by isVoicemailCountSupported; being private, it is written only by configure.
     */
    private var voicemail = false
    /**
     * isImCallEnabled mirrors it, so turning chat off turns that off too.
     */
    private var chat = false
    private var fileTransfer = false
    /**
     * Read inverted by isBlindTransferOnly: false here, the default included, makes every transfer
     * blind.
     */
    private var transfer = false
    private var callHistory = false
    private var screenShare = false
    /**
     * Read with opposite sense by two queries: hasPushSupport returns it and
     * isDeviceRegisterDisabled its negation, so exactly one of them is true at any time.
     */
    private var push = false
    private var contactsSync = false
    private var autoAnswer = false
    private var groupChat = false
    private var secureCall = false
    private var dnd = false
    /**
     * Returned by getFileProviderAuthority; Android resolves a FileProvider by its authority, so
     * this has to equal the authority the provider is declared with, or URIs for shared files
     * can't be built.
     */
    private var brandName = ""
    /**
     * Tested two independent ways: any "/" makes isBrandedBuild true and so
     * isForgotPasswordEnabled false; the case-insensitive prefix match in isUchatApp turns
     * isFrsipContactsEnabled off and isNumberSwitchSupported on. A flavour can satisfy both, e.g.
     * one that starts with that prefix and also contains "/".
     */
    private var buildFlavor = ""
    /**
     * Returned by isVideoCallEnabled; isVideoOnly and isVideoUiForced do not consult it.
     */
    private var videoCall = false
    private var conference = false

    /**
     * Replaces every field on each call: a second configure overwrites all earlier values rather
     * than merging, and queries made before the first one see the defaults above.
     */
    fun configure(
        context: Context, presence: Boolean, voicemail: Boolean, chat: Boolean, fileTransfer: Boolean,
        transfer: Boolean, callHistory: Boolean, screenShare: Boolean, push: Boolean, contactsSync: Boolean,
        autoAnswer: Boolean, groupChat: Boolean, secureCall: Boolean, dnd: Boolean, brandName: String,
        buildFlavor: String, videoCall: Boolean, conference: Boolean
    ) {
        this.presence = presence
        this.voicemail = voicemail
        this.chat = chat
        this.fileTransfer = fileTransfer
        this.transfer = transfer
        this.callHistory = callHistory
        this.screenShare = screenShare
        this.push = push
        this.contactsSync = contactsSync
        this.autoAnswer = autoAnswer
        this.groupChat = groupChat
        this.secureCall = secureCall
        this.dnd = dnd
        this.brandName = brandName
        this.buildFlavor = buildFlavor
        this.videoCall = videoCall
        this.conference = conference
    }

    /**
     * A build made for one customer, whose flavour carries that customer's suffix
     * ("frSIP-Mobile/DVC-3.2.0"); such builds use that customer's own servers.
     */
    @JvmStatic
    fun isBrandedBuild(): Boolean = buildFlavor.contains("/")

    /**
     * The PBX counts this user's voicemail only when the app offers voicemail.
     */
    @JvmStatic
    fun isVoicemailCountSupported(): Boolean = voicemail

    /**
     * Calls to a chat partner ("IMCall-…") come with chat.
     */
    @JvmStatic
    fun isImCallEnabled(): Boolean = chat

    /**
     * Calls through a SIP account the server hands out per call, for apps that have none of
     * their own; this app signs in with its own account.
     */
    @JvmStatic
    fun isCallMakerEnabled(): Boolean = false

    /**
     * A video-only device (a door station, say) places every call as video; a phone does not.
     */
    @JvmStatic
    fun isVideoOnly(context: Context): Boolean = false

    /**
     * Always false; the context is not consulted, as with isVideoOnly.
     */
    @JvmStatic
    fun isVideoUiForced(context: Context): Boolean = false

    /**
     * The healthcare build (nurse call); this app is not one.
     */
    @JvmStatic
    fun isHealthCare(): Boolean = false

    /**
     * The urgent ("acute") ring of the healthcare build.
     */
    @JvmStatic
    fun isAcuteRingSupported(): Boolean = false

    /**
     * A tablet: a device whose smallest screen width is at least 600dp.
     */
    @JvmStatic
    fun isTablet(context: Context): Boolean = context.resources.getBoolean(com.welsanor.frsiplibrary.R.bool.isTablet)

    /**
     * The login screen offers the PBX's password reset, except in a build made for one customer,
     * whose servers are its own.
     */
    @JvmStatic
    fun isForgotPasswordEnabled(): Boolean = !isBrandedBuild()

    /**
     * A server IP read from a QR code is replaced by its host name when the app moves stored
     * servers to host names, which it does while it starts on its own.
     */
    @JvmStatic
    fun isFqdnResolutionEnabled(context: Context): Boolean = AppSettings.isAutostartEnabled(context)

    /**
     * Whether the app takes pushes (alerts among them).
     */
    @JvmStatic
    fun hasPushSupport(): Boolean = push

    /**
     * A uChat build (flavour "uChat…"), whose contacts come from the uChat directory.
     */
    @JvmStatic
    fun isUchatApp(): Boolean = buildFlavor.startsWith("uChat", ignoreCase = true)

    /**
     * The device is registered with the server for push only when the app offers push.
     */
    @JvmStatic
    fun isDeviceRegisterDisabled(context: Context): Boolean = !push

    /**
     * The app's own (frSIP) phonebook is offered, as in every build but uChat's, whose contacts
     * come from the uChat directory.
     */
    @JvmStatic
    fun isFrsipContactsEnabled(): Boolean = !isUchatApp()

    /**
     * Calls are transferred only blind (no consultation first) when the app does not offer its
     * transfer features.
     */
    @JvmStatic
    fun isBlindTransferOnly(context: Context): Boolean = !transfer

    /** The presence of the chat's users is shown (the app declares presence). */
    @JvmStatic
    fun isPresenceSupported(): Boolean = presence

    /**
     * Quick-reply chips under the chat's input (texts the user keeps to send with one tap); this
     * app offers none.
     */
    @JvmStatic
    fun isDefaultReplyEnabled(context: Context): Boolean = false

    /** The authority of the app's FileProvider, through which files are shared: its brand name. */
    @JvmStatic
    fun getFileProviderAuthority(): String = brandName

    /** The compact layout of small-screen builds (smaller type, no video call); not this app. */
    @JvmStatic
    fun isCompactMode(): Boolean = false

    /** "New chat" goes straight to the contact picker instead of offering chat, group, broadcast. */
    @JvmStatic
    fun isDirectCreateEnabled(context: Context): Boolean = false

    /** The per-conversation notification switch is hidden (notifications follow the app's). */
    @JvmStatic
    fun isNotificationSettingHidden(): Boolean = false

    /** A contact with several numbers can be chatted with at another one (uChat directories). */
    @JvmStatic
    fun isNumberSwitchSupported(context: Context): Boolean = isUchatApp()

    /** A group may be made with one other member; otherwise that is a one-to-one chat. */
    @JvmStatic
    fun isSingleMemberGroupEnabled(): Boolean = false

    /** Emojis are drawn with the EmojiCompat font instead of the system's. */
    @JvmStatic
    fun useEmojiCompat(): Boolean = false

    /** The contact search of a new chat looks in the app's own directory (system contacts). */
    @JvmStatic
    fun useSystemContactsSearch(context: Context): Boolean = true

    /** A long press on one's own message selects it and shows when it was delivered and read. */
    @JvmStatic
    fun isMessageSelectionEnabled(context: Context): Boolean = true

    /** Push-to-talk is offered when the server licensed it for the user. */
    @JvmStatic
    fun isPttSupported(context: Context): Boolean = AppSettings.isPttLicensed(context)

    /** Push-to-talk is on for this user: the server licensed it. */
    @JvmStatic
    fun isPttEnabled(context: Context): Boolean = isPttSupported(context)

    /** A device of the restricted build, which offers no contact directories but its own. */
    @JvmStatic
    fun isRestrictedDevice(): Boolean = FeatureFlags.isRestrictedApp()

    /** A shared device (one per ward or desk), which shows no one's own contacts. */
    @JvmStatic
    fun isLimitedDevice(): Boolean = FeatureFlags.isSpecialDevice()

    /** The phone's contacts can't be read: the contacts permission is not granted. */
    @JvmStatic
    fun isPhoneContactsBlocked(context: Context): Boolean = !PermissionUtils.hasPermission(context, 5)

    /** The phone's own phonebook is not offered in this build. */
    @JvmStatic
    fun isPhoneContactsHidden(context: Context): Boolean = !FeatureFlags.isPhonebookContactEnabled(context)

    /** The corporate directory can't be searched: the server holds no directory (LDAP) licence. */
    @JvmStatic
    fun isCorporateBlocked(context: Context): Boolean = !LicenseUtils.hasLdapLicense(context)

    /** The corporate directory is not shown in a chat-only build. */
    @JvmStatic
    fun isCorporateHidden(context: Context): Boolean = FeatureFlags.isChatOnly(context)

    /** The app was declared with video calls (configure). */
    @JvmStatic
    fun isVideoCallEnabled(): Boolean = videoCall

    /**
     * Whether screens keep the orientation that suits the device: tablets are held in landscape,
     * as the main screen holds them; phones turn with the device.
     */
    @JvmStatic
    fun shouldLockOrientation(context: Context): Boolean = isTablet(context)

    /**
     * Whether this app offers blocking users in the chat: the "blocking" feature flag of its
     * MessagingApplication.
     */
    @JvmStatic
    fun isBlockingSupported(context: Context): Boolean =
        (context.applicationContext as? com.welsanor.messaging.application.MessagingApplication)
            ?.featureFlags?.get("blocking") == true

    /**
     * Whether received messages are checked against the block list: blocking is offered and the
     * chat is on.
     */
    @JvmStatic
    fun isBlockingAvailable(context: Context): Boolean =
        isBlockingSupported(context) && AppSettings.isMessagingEnabled(context)
}
