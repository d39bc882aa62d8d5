/*
 * Drives VoiceMailViewModel and GreetingsViewModel against the stub backend and checks that
 * changes stay on the server: a message marked read, a message deleted, and a greeting uploaded.
 * The models work asynchronously, so each step waits on their LiveData or on the stub's request
 * log before the next one.
 */
package com.welsanor.call.voicemail

import com.welsanor.call.voicemail.data.GreetingType
import com.welsanor.stub.backend.StubServerRule
import com.welsanor.stub.backend.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VoiceMailServerTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule
    val stub = StubServerRule()
    private val server get() = stub.server

    @Test
    fun readAndDeletedMessagesAndAnUploadedGreetingStayChangedOnTheServer() {
        server.signIn(app, "1001")
        server.voicemail().addVoicemail("1001", "Bob", "1002", 12, false, byteArrayOf(1))
        val mails = VoiceMailViewModel(app)
        waitFor { mails.voiceMails().value!!.isNotEmpty() }
        // Passes the whole current list, which here is the single message added above.
        mails.markAsRead(mails.voiceMails().value!!)
        waitFor { mails.voiceMails().value!!.single().isRead }
        // The refresh reloads from the server. A message that is still read shows the flag was
        // stored there, not only in the model.
        mails.refresh()
        waitFor { mails.refreshing().value == false }
        assertEquals(listOf(true), mails.voiceMails().value!!.map { it.isRead })
        mails.deleteVoiceMail(0)
        // Waits until the delete request has reached the stub. A refresh before that could still
        // return the message.
        waitFor { server.lastRequest("delete/voicemail/message") != null }
        mails.refresh()
        waitFor { mails.refreshing().value == false && mails.voiceMails().value!!.isEmpty() }

        val greetings = GreetingsViewModel(app)
        val file = File(app.cacheDir, "hello.m4a").apply { writeBytes(byteArrayOf(7, 8)) }
        greetings.uploadRecording(file, GreetingType.BUSY)
        waitFor { greetings.greetings.value!!.any { it.isUploaded } }
        assertEquals("hello.m4a", greetings.greetings.value!!.single { it.isUploaded }.fileName)
        // The stub keeps the uploaded bytes under the user and the type "busy", which matches
        // GreetingType.BUSY.
        assertArrayEquals(byteArrayOf(7, 8), server.voicemail().greeting("1001", "busy"))
    }
}
