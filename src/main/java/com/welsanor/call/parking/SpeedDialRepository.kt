/*
 * Keeps an in-memory speed dial list and syncs it with the server through Volley requests queued
 * on RequestManager. fetchSpeedDials and fetchGlobalSpeedDials load user and global entries, and
 * their companion handlers replace the matching half of the cached speedDials list and dedupe it
 * by uniqueKey. addSpeedDial and removeSpeedDials change that cache and then push it through
 * updateSpeedDials, which sends only non-global entries and reports through ObjectCallback.
 * Contact saving goes to Koin-injected local and remote data sources, and avatar loading goes to
 * the application. getOrCreate hands out one lazily created instance held in the companion.
 */
package com.welsanor.call.parking

import android.widget.ImageView
import com.android.volley.Response
import com.welsanor.contacts.refactor.data.source.local.ContactsLocalDataSource
import com.welsanor.contacts.refactor.data.source.remote.ContactsRemoteDataSource
import com.welsanor.frsiplibrary.applications.FrsipApplication
import com.welsanor.frsiplibrary.network.FrsipRequest
import com.welsanor.frsiplibrary.network.retro.Result
import com.welsanor.frsiplibrary.profile.Profile
import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import unnamed.AvatarLoadCallback
import unnamed.Contact2
import unnamed.FormRequest
import unnamed.JsonSerializer
import unnamed.Logger
import unnamed.RequestManager
import unnamed.SpeedDial

class SpeedDialRepository(val application: FrsipApplication) : KoinComponent {
    /**
     * inject() returns a Lazy, so Koin resolves each data source only on the first read of the
     * getter below.
     */
    private val remoteSourceDelegate: Lazy<ContactsRemoteDataSource> = inject()
    private val localSourceDelegate: Lazy<ContactsLocalDataSource> = inject()


    val remoteDataSource: ContactsRemoteDataSource
        get() = remoteSourceDelegate.value

    val localDataSource: ContactsLocalDataSource
        get() = localSourceDelegate.value

    /**
     * Merged cache with user entries ahead of global ones, deduplicated by uniqueKey after every
     * server response; the two lists below hold the last parsed response of each kind.
     */
    private var speedDials: MutableList<SpeedDial> = mutableListOf()
    private var userSpeedDials: MutableList<SpeedDial> = mutableListOf()
    private var globalSpeedDials: MutableList<SpeedDial> = mutableListOf()

    /**
     * The new entry is appended before deduping, so if an entry with the same uniqueKey is already
     * cached, distinctBy keeps the older one and sends it, while the cache itself holds both.
     */
    fun addSpeedDial(speedDial: SpeedDial, callback: ObjectCallback?) {
        speedDials.add(speedDial)
        Logger.debug("add Speed Dial List : " + speedDials)
        updateSpeedDials(speedDials.distinctBy { it.uniqueKey() }, callback)
    }

    fun removeSpeedDials(speedDials: List<SpeedDial>, callback: ObjectCallback?, time: Long, count: Long) {
        Logger.debug("remove List : " + JsonSerializer.toJson(speedDials).toString())
        // Removal uses equality, not uniqueKey, and the cache that remains is then sent through
        // updateSpeedDials.
        this.speedDials.removeAll(speedDials)
        updateSpeedDials(this.speedDials.distinctBy { it.uniqueKey() }, callback)
    }

    fun loadSmallAvatar(
        imageView: ImageView,
        user: String,
        isGroup: Boolean,
        defaultImageResId: Int,
        callback: AvatarLoadCallback?
    ) {
        Logger.debug("getSmallAvatar(user = $user, isGroup = $isGroup) with default image")
        // With a callback, the load goes through AvatarFetchCallback, so onLoaded fires only on
        // success; without one, the application's plain loadAvatar is used.
        if (callback != null) {
            application.loadAvatarWithCallback(
                imageView,
                user,
                isGroup,
                defaultImageResId,
                AvatarFetchCallback(callback)
            )
        } else {
            application.loadAvatar(
                imageView,
                user,
                isGroup,
                defaultImageResId
            )
        }
    }

    fun fetchGlobalSpeedDials(callback: ArrayCallback?) {
        val queue =
            RequestManager.getInstance(application)
        val action: FrsipRequest.FrsipAction =
            FrsipRequest.FrsipAction.GetGlobalSpeedDial
        FrsipRequest.setActionFlag(action, true)

        // No form parameters are passed to buildUrl here, unlike fetchSpeedDials, which adds the
        // username.
        val requestUrl = FrsipRequest.buildUrl(application, action, null, null)
        // Success runs onGlobalSpeedDialsResponse, which updates the cache before the caller's
        // callback runs; errors go to GlobalSpeedDialRequest, which reports to the same callback.
        val listener = Response.Listener<JSONArray> { response ->
            onGlobalSpeedDialsResponse(
                action,
                this,
                callback,
                response
            )
        }
        val errorListener = GlobalSpeedDialRequest(
            queue,
            action,
            callback
        )
        // Anonymous FormRequest subclass whose only change is the header set below.
        val request: FormRequest =
            object : FormRequest(
                requestUrl, listener,
                errorListener
            ) {
                /**
                 * Passing some request headers.
                 */
                override fun getHeaders(): Map<String, String> {
                    val params = HashMap<String, String>()
                    params["Content-Type"] = "application/x-www-form-urlencoded"
                    Logger.debug("Header: Content-Type = application/x-www-form-urlencoded")
                    params["User-Agent"] =
                        RequestManager.getUserAgent(application)
                    Logger.debug(
                        "User-Agent: %s",
                        RequestManager.getUserAgent(application)
                    )
                    // The queue holder's app token goes out as X-frSIP-App-Token, and the log line
                    // deliberately leaves its value out.
                    val frsipMobileToken = queue.getAppToken()
                    params["X-frSIP-App-Token"] = frsipMobileToken
                    Logger.debug("Header: X-frSIP-Mobile = <hidden>")
                    return params
                }
            }

        queue.addToRequestQueue(request)
    }

    /**
     * Saves a contact to the local data source only, or, when [updateRemote] is set, to the
     * remote data source (FRSIP) first and then, if that request succeeds, to the local data
     * source as well.
     */
    suspend fun saveContact(
        contact: Contact2,
        updateRemote: Boolean
    ): Result<Contact2> {
        Logger.debug("saveContacts(contact = ${contact.toLogString(application)}, updateRemote = $updateRemote)")
        // Local-only path: the data source's result is returned unchanged and nothing is sent to
        // the server.
        if (!updateRemote) {
            val result = localDataSource.saveContact(contact)
            Logger.debug("saveContact() to local done. Result = ${result.data?.toLogString(application)}")
            return result
        } else {

            val remoteSyncResult =
                remoteDataSource.saveContact(contact, updateRemote)
            // The local copy is written only after a successful remote save and from the data the
            // remote returned. If that data is null nothing is stored locally, and the local
            // write's result is ignored; the caller always gets the remote result.
            if (remoteSyncResult.status == Result.Status.SUCCESS) {
                remoteSyncResult.data?.run {
                    localDataSource.saveContact(this)
                }
            }
            Logger.debug("saveContact() to remote done. Result = ${remoteSyncResult.data?.toLogString(application)}")
            return remoteSyncResult
        }
    }

    /**
     * Fetches the user's SpeedDial.
     */
    fun fetchSpeedDials(callback: ArrayCallback?) {
        val queue =
            RequestManager.getInstance(application)
        val action: FrsipRequest.FrsipAction =
            FrsipRequest.FrsipAction.GetSpeedDial
        FrsipRequest.setActionFlag(action, true)

        val formParams = HashMap<String, String>()
        // The username is passed to buildUrl as a form parameter so the server returns this user's
        // entries.
        formParams["username"] = Profile.getUsername(application)
        val requestUrl = FrsipRequest.buildUrl(application, action, null, formParams)
        val listener = Response.Listener<JSONArray> { response ->
            onSpeedDialsResponse(
                action,
                this,
                callback,
                response
            )
        }
        // SpeedDialRequest plays the same role as GlobalSpeedDialRequest, forwarding the Volley
        // error text to the callback.
        val errorListener = SpeedDialRequest(
            queue,
            action,
            callback
        )
        val request: FormRequest =
            object : FormRequest(
                requestUrl, listener,
                errorListener
            ) {
                /**
                 * Passing some request headers.
                 */
                override fun getHeaders(): Map<String, String> {
                    val params = HashMap<String, String>()
                    params["Content-Type"] = "application/x-www-form-urlencoded"
                    Logger.debug("Header: Content-Type = application/x-www-form-urlencoded")
                    params["User-Agent"] =
                        RequestManager.getUserAgent(application)
                    Logger.debug(
                        "User-Agent: %s",
                        RequestManager.getUserAgent(application)
                    )
                    val frsipMobileToken = queue.getAppToken()
                    params["X-frSIP-App-Token"] = frsipMobileToken
                    Logger.debug("Header: X-frSIP-Mobile = <hidden>")
                    return params
                }
            }

        queue.addToRequestQueue(request)
    }

    fun updateSpeedDials(speedDials: List<SpeedDial>, callback: ObjectCallback?) {
        Logger.debug("update SpeedDial 2")
        val queue =
            RequestManager.getInstance(application)
        val action: FrsipRequest.FrsipAction =
            FrsipRequest.FrsipAction.UpdateSpeedDial
        val params: MutableMap<String, String> = LinkedHashMap()
        params["username"] = Profile.getUsername(application)

        val dataParams: MutableMap<String, String> = LinkedHashMap()
        // Callers may pass duplicates and global entries, so the list is deduped again and globals
        // dropped; for example [A(user,k1), B(global,k2), A2(user,k1)] becomes [A], and only that
        // is serialized into the "data" field.
        val listToUpdate = speedDials.distinctBy { it.uniqueKey() }.filter { !it.isGlobal() }
        val json = JsonSerializer.toJson(listToUpdate).toString()
        Logger.info("params data : $json")
        dataParams["data"] = json
        Logger.info("params data : " + dataParams["data"])

        val listener = Response.Listener<JSONObject> { response ->
            onUpdateResponse(
                callback,
                response
            )
        }
        // Both outcomes reach the same ObjectCallback: a server reply is judged by its "success"
        // flag in onUpdateResponse, and transport failures go to onUpdateError.
        val errorListener = Response.ErrorListener { error ->
            onUpdateError(callback, error)
        }

        queue.addToRequestQueue(
            FrsipRequest(
                queue, action,
                dataParams, params, listener, errorListener
            )
        )
    }

    companion object {

        /**
         * Set on the first getOrCreate call; once it exists, the application passed to later calls
         * is ignored.
         */
        var instance: SpeedDialRepository? = null

        /**
         * Returns an instance of the SpeedDialRepository by passing the FRSIP application.
         */
        fun getOrCreate(application: FrsipApplication): SpeedDialRepository {
            if (instance == null) {
                instance =
                    SpeedDialRepository(application)
            }
            return instance!!
        }

        private fun onGlobalSpeedDialsResponse(
            action: FrsipRequest.FrsipAction,
            repository: SpeedDialRepository,
            callback: ArrayCallback?,
            response: JSONArray
        ) {
            Logger.debug("${FrsipRequest.getActionName(action)} response: ${response.length()} = $response")
            // The previous global list is discarded outright, and the cached entries are rebuilt
            // from this response.
            repository.globalSpeedDials = SpeedDial().parseJsonArray(response, true).toMutableList()
            // Cached global entries are dropped and the fetched ones go after the user's, so
            // distinctBy never drops a user entry for a global one with the same key.
            repository.speedDials.removeAll { it.isGlobal() }
            repository.speedDials.addAll(repository.globalSpeedDials)
            // Example: cache [U1(k1), Gold(k2)] with response [G(k1), G2(k3)] gives [U1] after
            // removal, [U1, G, G2] after addAll, and [U1, G2] after distinctBy, so the user entry
            // wins the k1 clash.
            repository.speedDials = repository.speedDials.distinctBy { it.uniqueKey() }.toMutableList()
            // The callback gets the raw response array, not the merged list.
            callback?.onSuccess(response)
        }

        private fun onSpeedDialsResponse(
            action: FrsipRequest.FrsipAction,
            repository: SpeedDialRepository,
            callback: ArrayCallback?,
            response: JSONArray
        ) {
            Logger.debug("${FrsipRequest.getActionName(action)} response: ${response.length()} = $response")
            // Same merge rule as the global response: cached user entries are replaced by the
            // fetched ones.
            repository.userSpeedDials = SpeedDial().parseJson(response).toMutableList()
            // All cached user entries are dropped, including ones added locally through
            // addSpeedDial, so the server's list becomes the user half of the cache.
            repository.speedDials.removeAll { !it.isGlobal() }
            // Inserting at index 0 keeps user entries ahead of globals: cache [G(k1)] with
            // response [U(k1), U2(k2)] becomes [U, U2, G], then [U, U2] after distinctBy.
            repository.speedDials.addAll(0, repository.userSpeedDials)
            repository.speedDials = repository.speedDials.distinctBy { it.uniqueKey() }.toMutableList()
            callback?.onSuccess(response)
        }

        private fun onUpdateResponse(
            callback: ObjectCallback?,
            response: JSONObject
        ) {
            Logger.debug("response: ${response.length()} = $response")
            // A missing or non-boolean "success" counts as failure, and in that case the whole
            // response JSON is passed as the error string.
            val succes = response.optBoolean("success", false)
            if (succes) callback?.onSuccess(response)
            else callback?.onError(response.toString())
        }

        private fun onUpdateError(
            callback: ObjectCallback?,
            error: com.android.volley.VolleyError
        ) {
            // Only the VolleyError's toString text reaches the caller; the error object itself is
            // not passed on.
            callback?.onError(error.toString())
        }
    }

    /**
     * Callback for when an action is finished or an exception occurs.
     */
    interface ArrayCallback {
        /**
         * Called after the repository has merged the response into its cache, with the unmodified
         * server array.
         */
        fun onSuccess(response: JSONArray)

        /**
         * Receives the VolleyError text from SpeedDialRequest or GlobalSpeedDialRequest.
         */
        fun onError(error: String)
    }

    /**
     * Callback for when an action is finished or an exception occurs.
     */
    interface ObjectCallback {
        /**
         * For updates, this runs only when the response's "success" field is true.
         */
        fun onSuccess(response: JSONObject)

        /**
         * Receives either the full response JSON of a rejected update or the text of a transport
         * error.
         */
        fun onError(error: String)
    }

}
