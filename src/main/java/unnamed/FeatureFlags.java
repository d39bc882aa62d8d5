/*
 * Answers what this build is and may do. Most checks return fixed values, and a few read the
 * application class, AppSettings or DeviceUtils on each call. Some flags are derived from others:
 * isRestrictedApp decides canEdit, canDelete and, through FrsipFeatures, the directory, while
 * isChatOnly decides isSipEnabled. ExitPolicy reads isSpecialDevice before sign-out. All methods
 * are static and hold no state.
 */
package unnamed;

import android.content.Context;

import com.welsanor.frsiplibrary.applications.FrsipApplication;

/**
 * What this build of the app is: the frSIP Mobile app, neither a restricted nor an acute-care
 * build. Switches that depend on the server's grants read them from AppSettings.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    public static boolean isMobileApp(Context context) {
        return true;
    }

    public static boolean isAcuteApp() {
        return false;
    }

    public static boolean isRestrictedApp() {
        return false;
    }

    /**
     * The app's own push channel (the notification web socket) may be used when the server
     * granted it.
     */
    public static boolean isLocalPushAvailable(Context context) {
        return AppSettings.hasLocalPushPermission(context);
    }

    /**
     * A shared device (one per ward or desk) that keeps its own call settings whoever signs in.
     */
    public static boolean isSpecialDevice() {
        // Fixed at false here, so ExitPolicy never skips the process kill on this account.
        return false;
    }

    /**
     * A phone maker's own build of the app, with the maker's ringing and volume handling.
     */
    public static boolean isOemDevice() {
        return false;
    }

    /**
     * Urgent calls ring even when the phone is silenced; only the acute-care build does that.
     */
    public static boolean supportsUrgentRing() {
        return false;
    }

    public static boolean isRingtoneSupported(Context context) {
        return true;
    }

    /**
     * Calls start with video when the app offers video calls.
     */
    public static boolean isVideoEnabledByDefault(Context context) {
        // The application context is tested with instanceof, so an application of another class
        // gives false rather than a ClassCastException.
        Context app = context.getApplicationContext();
        return app instanceof FrsipApplication && ((FrsipApplication) app).isVideoCallEnabled();
    }

    /**
     * The product name in the SIP User-Agent header.
     */
    public static String getUserAgentProduct() {
        return "frSIP-Mobile";
    }

    /**
     * Scheduled meetings may be changed in this build; a restricted build only shows them.
     */
    public static boolean canEdit(Context context) {
        // With isRestrictedApp fixed at false this is always true; canDelete below follows the
        // same rule.
        return !isRestrictedApp();
    }

    /**
     * Scheduled meetings may be deleted in this build; a restricted build only shows them.
     */
    public static boolean canDelete(Context context) {
        return !isRestrictedApp();
    }

    /**
     * Not a school-directory build: contacts are no students or faculty.
     */
    public static boolean isSchoolMode() {
        return false;
    }

    /**
     * Scheduled (virtual) meetings come with the app's conference calls.
     */
    public static boolean isVirtualMeetingEnabled(Context context) {
        // Same instanceof guard as isVideoEnabledByDefault, so any other application class turns
        // meetings off.
        Context app = context.getApplicationContext();
        return app instanceof FrsipApplication && ((FrsipApplication) app).isConferenceEnabled();
    }

    /**
     * A chat-only build has no dialer and opens on the chat list; this app is a phone.
     */
    public static boolean isChatOnly(Context context) {
        return false;
    }

    /**
     * A location-service build (a tracked device whose calls run without the call screen); this
     * app is none.
     */
    public static boolean isLocationServiceEnabled(Context context) {
        return false;
    }

    /**
     * A number may be added to the device's own phonebook as well as to the app's contacts.
     */
    public static boolean isPhonebookContactEnabled(Context context) {
        return true;
    }

    /** Contacts are listed with their numbers (not only their names). */
    public static boolean hideNumbers() {
        return false;
    }

    /** The new-chat screen shows tabs for the contact sources the server offers. */
    public static boolean isContactTabsEnabled(Context context) {
        return true;
    }

    /** A contact's other numbers can be picked in the new-chat screen. */
    public static boolean isExtensionVisible(Context context) {
        return true;
    }

    /** Picked pictures are shown small before they are sent. */
    public static boolean isThumbnailEnabled() {
        return true;
    }

    /**
     * The app places and takes SIP calls; a chat-only build has none.
     */
    public static boolean isSipEnabled() {
        // The shown isChatOnly never reads its context, which is why null can be passed here. With
        // isChatOnly fixed at false, SIP is always enabled.
        return !isChatOnly(null);
    }

    /** Video call buttons are left out when the app was declared without video calls. */
    public static boolean isVideoCallHidden() {
        // Inverts DeviceUtils' answer, so callers ask whether to hide the buttons rather than
        // whether to show them.
        return !DeviceUtils.isVideoCallEnabled();
    }
}
