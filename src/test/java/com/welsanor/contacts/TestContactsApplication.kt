/*
 * Extends FrsipApplication and overrides every hook with a fixed answer. The feature switches are
 * set so that most features are on while push, screen share, auto answer and secure calls are off.
 * Navigation, session and avatar hooks do nothing. The host and domain are constant for every
 * user. Calls, chats and directory updates land in public fields that tests read after driving the
 * screens.
 */
package com.welsanor.contacts

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.welsanor.frsiplibrary.applications.FrsipApplication

/**
 * The frSIP application as the contact screens and data sources see it, for tests: the app's own
 * Application subclass is not in the build yet. It records what the contacts code hands to the
 * application (calls, chats, the name directory) so tests can check it.
 */
class TestContactsApplication : FrsipApplication() {
    /**
     * One (to, callType) pair per startCall, in call order.
     */
    val startedCalls = ArrayList<Pair<String, String>>()
    /**
     * One (address, displayedName) pair per openChat, kept apart from showChatScreen's addresses.
     */
    val openedChats = ArrayList<Pair<String, String>>()
    val shownChats = ArrayList<String>()
    /**
     * Replaced as a whole on every update, never merged, and empty until the first one.
     */
    var contactDirectory: Map<String, Map<String, String>> = emptyMap()

    override fun showChatScreen(activity: Activity, address: String) {
        shownChats.add(address)
    }

    /**
     * Never calls addressCallback, so code that waits for a service address gets no answer.
     */
    override fun fetchServiceAddress(to: String, addressCallback: ServiceAddressCallback) {}
    override fun isPushEnabled() = false
    override fun isPresenceEnabled() = true
    override fun isChatEnabled() = true
    override fun isGroupChatEnabled() = true
    override fun isVoicemailEnabled() = true
    override fun isTransferEnabled() = true
    override fun isConferenceEnabled() = true
    override fun isVideoCallEnabled() = true
    override fun isFileTransferEnabled() = true
    override fun isCallHistoryEnabled() = true
    override fun isContactsSyncEnabled() = true
    override fun isScreenShareEnabled() = false
    override fun isAutoAnswerEnabled() = false
    override fun isSecureCallEnabled() = false
    override fun isDndEnabled() = true
    /**
     * Every user resolves to the same host, localhost.
     */
    override fun getServerHost(user: String): String = "localhost"

    override fun openChat(activity: Activity, address: String, displayedName: String) {
        openedChats.add(address to displayedName)
    }

    override fun clearSession() {}
    override fun getUserSettings(address: String): Map<String, String> = emptyMap()

    override fun startCall(activity: Activity, to: String, callType: String) {
        startedCalls.add(to to callType)
    }

    override fun updateContactDirectory(usersDirectory: Map<String, Map<String, String>>) {
        contactDirectory = usersDirectory
    }

    /**
     * The main, login and splash hooks all return the platform Activity class.
     */
    override fun getMainActivityClass(): Class<out Activity> = Activity::class.java
    override fun getLoginActivityClass(): Class<out Activity> = Activity::class.java
    override fun getSplashActivityClass(): Class<out Activity> = Activity::class.java
    override fun isSplashActivityReady() = true
    override fun automaticSignOut() {}
    override fun loadAvatarWithSize(imageView: ImageView, user: String, shouldCache: Boolean, placeHolder: Int, sizeParams: Int) {}
    override fun loadAvatar(imageView: ImageView, user: String, shouldCache: Boolean, placeHolder: Int) {}
    override fun loadAvatarWithCallback(imageView: ImageView, user: String, shouldCache: Boolean, placeHolder: Int,
                                        callback: DeviceUnregisterCallback) {}
    override fun loadAvatarWithSizeAndCallback(imageView: ImageView, user: String, shouldCache: Boolean,
                                               placeHolder: Int, size: Int, callback: DeviceUnregisterCallback) {}
    /**
     * The same domain for every user. ContactPickerActivityTest also stores it as the profile
     * domain.
     */
    override fun getDomainForUser(user: String): String = "pbx.example"
    override fun getBuildFlavor(): String = "frSIP-Mobile"
    /**
     * 0 is never a valid Android resource id.
     */
    override fun getAppIconRes(): Int = 0
    override fun getBrandName(): String = "frSIP"
    override fun openUrl(context: Context, url: String) {}
}
