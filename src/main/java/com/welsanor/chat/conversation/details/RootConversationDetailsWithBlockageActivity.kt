/*
 * Shows a contact's details screen with buttons that block or unblock the contact's calls, IM, or
 * both, through BlockHelper and UnblockHelper. onCreate reads the jid from the launching intent,
 * binds the views and fills the shared blockItem, which every listener reuses after setting its
 * type. Each block or unblock action shows the progress bar. Both the success and failure
 * callbacks end in updateBlockButtons, which re-reads BlockRepository for each type and rebuilds
 * the button labels, listeners and visibility from that stored state. The avatar is reloaded on
 * every resume.
 */
package com.welsanor.chat.conversation.details

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.welsanor.messaging.model.BlockItem
import com.welsanor.messaging.model.BlockRepository

import welsanor.com.root.R

import org.linphone.RootApplication

import unnamed.AvatarLoader
import unnamed.BlockHelper
import unnamed.DomainUtils
import unnamed.UnblockHelper

class RootConversationDetailsWithBlockageActivity: AppCompatActivity() {
    lateinit var contactPictureView: ImageView

    lateinit var blockChatButton: Button

    lateinit var blockCallButton: Button

    lateinit var blockAllButton: Button

    lateinit var nameView: TextView

    lateinit var jidView: TextView
    lateinit var progressBarLoading: ProgressBar

    var jid:String = ""

    /**
     * One mutable request object shared by all six listeners: only its type changes per click,
     * while jid, domain, name and note are set once in onCreate.
     */
    val blockItem: BlockItem = BlockItem()


    /**
     * Each listener sets the type before starting the action, so the helper receives the type of
     * the button just tapped; that type then stays on blockItem until the next click.
     */
    var blockCallClickListener: View.OnClickListener = View.OnClickListener {
        blockItem.type = BlockItem.BlockType.Call
        blockContact()
    }

    var unblockCallClickListener: View.OnClickListener = View.OnClickListener {
        blockItem.type = BlockItem.BlockType.Call
        unblockContact()
    }

    var blockImClickListener: View.OnClickListener = View.OnClickListener {
        blockItem.type = BlockItem.BlockType.IM
        blockContact()
    }

    var unblockImClickListener: View.OnClickListener = View.OnClickListener {
        blockItem.type = BlockItem.BlockType.IM
        unblockContact()
    }

    var blockAllClickListener: View.OnClickListener = View.OnClickListener {
        blockItem.type = BlockItem.BlockType.All
        blockContact()
    }

    var unblockAllClickListener: View.OnClickListener = View.OnClickListener {
        blockItem.type = BlockItem.BlockType.All
        unblockContact()
    }

    /**
     * The spinner shown here is hidden only by updateBlockButtons, which both callbacks call, so
     * after any attempt the buttons reflect what the repository holds, whether the block succeeded
     * or not.
     */
    private fun blockContact() {
        progressBarLoading.visibility = View.VISIBLE
        BlockHelper.block(this, blockItem, object : BlockHelper.BlockCallback {
            override fun onSuccess() {
                updateBlockButtons()

            }

            override fun onFailure() {
                Toast.makeText(this@RootConversationDetailsWithBlockageActivity, getString(R.string.block_failed_message), Toast.LENGTH_LONG).show()
                updateBlockButtons()
            }
        })
    }

    /**
     * Resets all three buttons to their block state, then applies the stored entries in order, so
     * later checks win. Example: with IM blocked and Call not, the chat button becomes unblock IM,
     * the call button stays block call, and the all button is hidden. If an All entry also exists,
     * the chat and call buttons are hidden and the all button is shown again as unblock all.
     */
    private fun updateBlockButtons() {
        var blockedIM = BlockRepository.findBlockItem(this, jid, BlockItem.BlockType.IM)
        var blockedCall = BlockRepository.findBlockItem(this, jid, BlockItem.BlockType.Call)
        var blockedAll = BlockRepository.findBlockItem(this, jid, BlockItem.BlockType.All)

        blockChatButton.setText(R.string.block_im)

        blockCallButton.setText(R.string.block_call)

        blockAllButton.setText(R.string.block_all)

        blockChatButton.setOnClickListener(blockImClickListener)

        blockCallButton.setOnClickListener(blockCallClickListener)

        blockAllButton.setOnClickListener(blockAllClickListener)

        blockChatButton.visibility = View.VISIBLE
        blockCallButton.visibility = View.VISIBLE
        blockAllButton.visibility = View.VISIBLE


        if (blockedIM !=null) {
            blockChatButton.setOnClickListener(unblockImClickListener)

            blockChatButton.setText(R.string.unblock_im)

            // While a single-type block exists, the combined button is hidden, so IM and Call
            // blocks are undone one at a time.
            blockAllButton.visibility = View.GONE

        }


        if (blockedCall !=null) {
            blockCallButton.text = getString(R.string.unblock_call)

            blockCallButton.setOnClickListener(unblockCallClickListener)

            blockAllButton.visibility = View.GONE

        }


        // Checked last so that an All entry overrides the visibility set by the IM and Call
        // branches above.
        if (blockedAll !=null) {
            blockChatButton.visibility = View.GONE

            blockCallButton.visibility = View.GONE

            blockAllButton.visibility = View.VISIBLE


            blockAllButton.setOnClickListener(unblockAllClickListener)

            blockAllButton.setText(R.string.unblock_all)
        }

        progressBarLoading.visibility = View.GONE
    }
    /**
     * Mirrors blockContact, but uses UnblockHelper and the unblock failure message.
     */
    private fun unblockContact() {
        progressBarLoading.visibility = View.VISIBLE
        UnblockHelper.unblock(this, blockItem, object : UnblockHelper.UnblockCallback {
            override fun onSuccess() {
                updateBlockButtons()

            }

            override fun onFailure() {
                Toast.makeText(this@RootConversationDetailsWithBlockageActivity, getString(R.string.unblock_failed_message), Toast.LENGTH_LONG).show()
                updateBlockButtons()
            }
        })
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_layout_conversation_details_with_blockage)

        var toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""


        var extras = intent.extras
        // The jid from this extra key drives the repository lookups, the displayed name and text,
        // and blockItem.
        jid = extras?.getString("com.welsanor.messaging.application.MessagingApplication.JID").toString()


        blockChatButton = findViewById<View>(R.id.block_chat) as Button
        blockCallButton = findViewById<View>(R.id.block_call) as Button
        blockAllButton = findViewById<View>(R.id.block_all) as Button
        progressBarLoading = findViewById<View>(R.id.loading_view) as ProgressBar

        // Runs before blockItem.jid is set below; the lookups read the jid field directly, so the
        // initial button state does not depend on blockItem.
        updateBlockButtons()

        contactPictureView = findViewById<View>(R.id.contactPicture) as ImageView

        nameView = findViewById<View>(R.id.name) as TextView

        jidView = findViewById<View>(R.id.jid) as TextView

        nameView.text = (application as RootApplication).getContactName(jid)
        jidView.text = jid

        blockItem.jid = jid
        blockItem.domain = DomainUtils.getDomain(this)
        blockItem.name = ""
        blockItem.note = ""
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The up arrow enabled in onCreate is handled as back, and the item is still passed on to
        // the superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Loading here refreshes the picture each time the screen returns to the foreground;
     * contactPictureView is already bound because onCreate runs first.
     */
    override fun onResume() {
        super.onResume()
        AvatarLoader.loadAvatar(this, contactPictureView, jid,
                R.drawable.uchat_incomingcall_avatar, false)

    }

}
