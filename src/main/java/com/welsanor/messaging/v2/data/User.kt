package com.welsanor.messaging.v2.data

import android.content.Context
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.v2.data.source.MessageRepository
import java.io.Serializable
import unnamed.AppSettings
import unnamed.CrosssiteNameResolver
import unnamed.av10toUrl

data class User(
        var uid: Long = 0,
        var id: String = "",
        var serverName: String = "",
        var firstName: String = "",
        var lastName: String = "",
        var externalIdentifier: String = "") : Serializable {

    constructor(userId: String, serverName: String) : this(0, userId, serverName, "", "", "")

    enum class ExternalIdentifier(val prefix: String) {
        NATIVE("native-"),
        SYSTEM("system-")
    }

    /**
     * Appends the [serverName] to the [id] as the user's domain.
     * Used for API requests.
     */
    private fun getIdWithServerNameAsDomain() = "${this.id}@${this.serverName}"

    private fun getOrderedName(context: Context): String {
        return when {
            // Setting 0 gives "Ann Lee"; any other value gives "Lee Ann".
            this.firstName.isNotEmpty() && this.lastName.isNotEmpty() ->
                if (AppSettings.getContactsOrderBy(context) == 0) {
                    this.firstName + " " + this.lastName
                } else {
                    this.lastName + " " + this.firstName
                }
            this.firstName.isEmpty() && this.lastName.isNotEmpty() -> this.lastName
            this.lastName.isEmpty() && this.firstName.isNotEmpty() -> this.firstName
            else -> ""
        }
    }

    /**
     * Returns the user's ordered name; if it is blank, looks the name up
     * and, for local users, stores it.
     */
    fun getName(context: Context): String {
        val name = getOrderedName(context)
        // Names made only of spaces count as blank and trigger a lookup.
        if (name.trim().isNotEmpty()) {
            return name
        }
        // Names resolved for cross-site users are returned but neither stored on this object nor
        // persisted.
        if (isCrosssite(context)) {
            // resolves the name against the user's domain
            return CrosssiteNameResolver.resolveName(context, this.id, DomainManager.getServerDomain(context, this.serverName))
        } else {
            // looks up the user's details
            val details = Messaging.getInstance().getUserDirectory().getUserDetails(this.id)

            // Without details, the converted id is shown and no names are written, so the next
            // call looks up again.
            if (details.isEmpty()) {
                return this.id.av10toUrl()
            }

            // Missing keys become empty, and this object is changed in place before being
            // persisted.
            firstName = details["firstName"] ?: ""
            lastName = details["lastName"] ?: ""

            // persists the fetched name
            MessageRepository.getInstance(context).updateUser(this)
            // This can still be empty if the directory returned neither name.
            return getOrderedName(context)
        }
    }

    fun getDisplayName(context: Context): String {
        return if (isSelf(context)) {
            context.getString(R.string.me)
        } else {
            getName(context)
        }
    }

    /** Returns a Crosssite User's Id formatted with
     * [serverName] if the local server is a different
     * one, or simply the usual [id]. */
    fun getIdForApiRequests(context: Context): String {
        // Cross-site ids get "@serverName" appended; for example, id "alice" on "siteb" gives
        // "alice@siteb".
        return if (isCrosssite(context))
            getIdWithServerNameAsDomain()
        else
            id
    }

    /**
     * Turns the [id] and the [serverName] into a jid
     */
    fun getJid(context: Context): String {
        return DomainManager.buildServerAddress(context, id, serverName)
    }

    /**
     * Check whether the user is a crosssite user.
     */
    fun isCrosssite(context: Context): Boolean {
        return !DomainManager.isLocalServer(context, this.serverName)
    }

    /**
     * Check whether the locally logged in user is this user
     * or not.
     */
    fun isSelf(context: Context): Boolean {
        // A matching id on another server is a different user, so both checks are needed.
        return (Messaging.getInstance().getLocalUserId(context) == this.id)
                && DomainManager.isLocalServer(context, serverName)
    }

    /**
     * Check whether the user is a SMS user (its [id] starts with
     * 'sms_', ignoring case).
     */
    fun isSms(): Boolean {
        // Matching ignores case, so "SMS_12" also counts.
        return this.id.startsWith("sms_", true)
    }

    override fun toString(): String = "User(uid = $uid, " +
            "userId = $id, " +
            "serverName = $serverName, " +
            "firstName = $firstName, " +
            "lastName = $lastName, " +
            "externalIdentifier= $externalIdentifier)"

    companion object {
        /**
         * One shared instance with mutable fields, so a change made by any caller is seen by all.
         */
        private val emptyUser = User("", "")

        @JvmStatic
        fun getEmptyUser(): User { return emptyUser }
    }
}
