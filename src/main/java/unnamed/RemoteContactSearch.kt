/*
 * Each search runs on its own background thread and walks the domains in turn over the chat
 * connection. For each domain it fetches the search service's form, fills the search field and
 * reads the result rows. Every row with at least one jid becomes a RemoteContact, posted to the
 * main thread at once. A failing domain is logged and the rest continue. One no-result message
 * follows only when no domain yielded anyone.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.welsanor.messaging.R
import com.welsanor.messaging.common.Messaging
import org.jivesoftware.smackx.search.UserSearchManager
import org.jxmpp.jid.impl.JidCreate

/**
 * Searches the user directories of linked servers (XEP-0055, the "search." service of each
 * domain) over the chat's connection. Each user found is told to the callback on the main thread;
 * when a whole search finds nobody, the callback hears why.
 */
class RemoteContactSearch private constructor() {

    interface SearchCallback {
        fun onNoResult(noResultMsg: String)

        fun onResult(result: RemoteContact)
    }

    /** Searches each domain of [queries] (domain to search text). */
    fun search(context: Context, queries: Map<String, String>, callback: SearchCallback) {
        val handler = Handler(Looper.getMainLooper())
        Thread {
            var found = 0
            val connection = Messaging.getConnection(context)
            // Without an authenticated connection, no domain is asked.
            if (connection != null && connection.isAuthenticated) {
                val manager = UserSearchManager(connection)
                queries.forEach { (domain, text) ->
                    try {
                        // For example, domain example.org is searched at search.example.org.
                        val service = JidCreate.domainBareFrom("search.$domain")
                        val answer = manager.getSearchForm(service).createAnswerForm()
                        // Only a form field named search is filled; a form without one is
                        // submitted unanswered.
                        answer.fields.firstOrNull { it.variable == "search" }?.let { answer.setAnswer(it.variable, text) }
                        manager.getSearchResults(answer, service).rows.forEach { row ->
                            val jids = row.getValues("jid").map { it.toString() }
                            if (jids.isNotEmpty()) {
                                // The name comes from the Name field, else from name when Name
                                // gives null, else from the first jid's localpart.
                                val name = (row.getValues("Name") ?: row.getValues("name"))?.firstOrNull()?.toString()
                                    ?: JidUtils.parseLocalpart(jids.first())
                                found++
                                val result = RemoteContact(name, domain, jids)
                                handler.post { callback.onResult(result) }
                            }
                        }
                    } catch (e: Exception) {
                        Logger.warn("Search of %s failed: %s", domain, e.toString())
                    }
                }
            }
            if (found == 0) {
                // No connection reads as a network error. A connection that wasn't authenticated,
                // or that found nobody, reads as no contact found.
                val message = context.getString(if (connection == null) R.string.network_error else R.string.no_contact_found)
                handler.post { callback.onNoResult(message) }
            }
        }.start()
    }

    companion object {
        @JvmField
        val instance = RemoteContactSearch()
    }
}
