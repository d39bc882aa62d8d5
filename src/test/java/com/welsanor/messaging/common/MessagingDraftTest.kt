/*
 * Checks that a draft and a reply draft are kept per conversation key, that the same user on
 * another server gets a separate key, and that saving an empty draft removes the key.
 */
package com.welsanor.messaging.common

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessagingDraftTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun draftIsKeptPerConversationUntilSent() {
        // The empty third argument means the local server, which gives the key "alice@".
        Messaging.saveDraft(app, "alice", "", "see you at")
        Messaging.saveReplyDraft(app, "alice", "", "msg-17")

        assertEquals("see you at", Messaging.getDraft(app, "alice", ""))
        assertEquals("msg-17", Messaging.getReplyDraft(app, "alice", ""))
        // The same user on a linked server is another conversation.
        assertEquals("", Messaging.getDraft(app, "alice", "east"))
        assertEquals("alice@", Messaging.getConversationKey(app, "alice", ""))
        // Nothing was saved under the server "east", so no key exists there.
        assertEquals("", Messaging.getConversationKey(app, "alice", "east"))

        Messaging.saveDraft(app, "alice", "", "")
        // Saving empty text removes the conversation's key, not only its text.
        assertEquals("", Messaging.getConversationKey(app, "alice", ""))
    }
}
