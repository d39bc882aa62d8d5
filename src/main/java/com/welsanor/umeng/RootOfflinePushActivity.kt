/*
 * Turns an offline push into an opened chat: handleImPush picks the other party from the push's
 * JIDs, resolves the server for the sender's domain, checks whether that party is a stored group,
 * and passes these as extras to the application's main activity. showFallbackNotification just
 * opens the main activity.
 */
package com.welsanor.umeng

import android.content.Intent
import com.welsanor.frsiplibrary.umeng.FrsipOfflinePushActivity
import com.welsanor.messaging.application.MessagingApplication
import com.welsanor.messaging.crosssite.DomainManager
import com.welsanor.messaging.v2.data.source.MessageRepository
import unnamed.JidUtils
import unnamed.Logger
import unnamed.NetworkUtils

class RootOfflinePushActivity : FrsipOfflinePushActivity() {
    override fun handleImPush(map: MutableMap<String?, String?>) {
        val msgId = map["msgId"]
        // Without a network or a msgId the push is ignored and no activity starts.
        if (NetworkUtils.isNetworkAvailable(baseContext) && msgId != null) {
            Logger.log("Offline notification for " + map["msg"] + ", " + msgId)
            val fromJid = map["fromJid"].toString()
            val toJid = map["toJid"].toString()
            // A toJid containing "conference" becomes the other party; otherwise the sender does,
            // e.g. fromJid alice@a and toJid bob@a give alice.
            val otherPartyJid = if (!toJid.contains("conference")){
                fromJid
            } else {
               toJid
            }
            val otherPartyId = JidUtils.parseLocalpart(otherPartyJid)

            // Uses the sender's domain even when toJid was chosen as the other party.
            val serverName = DomainManager.getServerNameForDomain(baseContext, JidUtils.parseDomain(fromJid))

            val frsipApplication = application as MessagingApplication
            Logger.log(frsipApplication.mainActivityClass.toString())
            val mainActivity = Intent(this, frsipApplication.mainActivityClass)
            mainActivity.putExtra("doShowChat", true)
            mainActivity.putExtra("other_id", otherPartyId)
            mainActivity.putExtra("serverName", serverName)
            val isMuc = MessageRepository.getInstance(this)
                    .getGroup(otherPartyId, serverName) != null
            mainActivity.putExtra("isMUC", isMuc)
            startActivity(mainActivity)
        }
    }

    /**
     * Starts the main activity with no chat extras.
     */
    override fun showFallbackNotification() {
        Logger.log("openMainActivity")
        val frsipApplication = application as MessagingApplication
        val mainActivityClass = frsipApplication.mainActivityClass
        val mainActivity = Intent(this, mainActivityClass)
        startActivity(mainActivity)
    }
}
