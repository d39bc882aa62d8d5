/*
 * Blocks and unblocks entries through the callback-based helpers and checks what the repository
 * reports. A Call block does not refuse messages, while an IM block does, and only for that user.
 * Unblocking something not on the list fails. A "*" entry of type All refuses messages from
 * everyone. Each helper call is turned into a Boolean by idling the main looper until its callback
 * fires.
 */
package com.welsanor.messaging.model

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.BlockHelper
import unnamed.UnblockHelper

@RunWith(RobolectricTestRunner::class)
class BlockRepositoryTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * awaitOutcome hands the action a callback that stores the outcome. It then runs up to 300
     * rounds of idling the main looper and sleeping 10 ms, about 3 s in sleeps, before it fails.
     * The return inside let leaves awaitOutcome itself with the first outcome seen.
     */
    private fun awaitOutcome(action: (onDone: (Boolean) -> Unit) -> Unit): Boolean {
        var outcome: Boolean? = null
        action { outcome = it }
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            outcome?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no outcome")
    }

    /**
     * block maps onSuccess to true and onFailure to false, so a failed block is returned rather
     * than thrown.
     */
    private fun block(item: BlockItem) = awaitOutcome { done ->
        BlockHelper.block(app, item, object : BlockHelper.BlockCallback {
            override fun onSuccess() = done(true)
            override fun onFailure() = done(false)
        })
    }

    private fun unblock(item: BlockItem) = awaitOutcome { done ->
        UnblockHelper.unblock(app, item, object : UnblockHelper.UnblockCallback {
            override fun onSuccess() = done(true)
            override fun onFailure() = done(false)
        })
    }

    @Test
    fun messagesOfAUserAreRefusedOnlyWhileTheirMessagesAreBlocked() {
        // blocking calls does not refuse messages
        assertTrue(block(BlockItem("1002", "pbx.example", BlockItem.BlockType.Call)))
        assertFalse(BlockRepository.isBlocked(app, "1002"))

        assertTrue(block(BlockItem("1002", "pbx.example", BlockItem.BlockType.IM)))
        assertTrue(BlockRepository.isBlocked(app, "1002"))
        assertFalse(BlockRepository.isBlocked(app, "1003"))
        assertNotNull(BlockRepository.findBlockItem(app, "1002", BlockItem.BlockType.IM))
        // The earlier Call block and this IM block are both kept for "1002", which makes two
        // entries.
        assertEquals(2, BlockRepository.getAll(app).size)

        // Unblocking matches the IM entry; the Call entry stays on the list.
        assertTrue(unblock(BlockItem("1002", "pbx.example", BlockItem.BlockType.IM)))
        assertFalse(BlockRepository.isBlocked(app, "1002"))
        // what is not on the list cannot be unblocked
        assertFalse(unblock(BlockItem("1002", "pbx.example", BlockItem.BlockType.IM)))

        // "*" refuses everyone's messages
        assertTrue(block(BlockItem("*", "pbx.example", BlockItem.BlockType.All)))
        // A user with no entry of their own, "1003", is refused once the "*" entry exists.
        assertTrue(BlockRepository.isBlocked(app, "1003"))
    }
}
