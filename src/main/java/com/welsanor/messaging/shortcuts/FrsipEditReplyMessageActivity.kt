/*
 * Shows the stored quick replies in one text field, one per line. On save it splits the field at
 * its line breaks, hands the lines to ReplyChipGroup and closes the screen.
 */
package com.welsanor.messaging.shortcuts

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.welsanor.messaging.R
import unnamed.ReplyChipGroup

/**
 * Edits the quick replies offered in conversations: one reply per line of the text field; blank
 * lines are dropped when saved.
 */
open class FrsipEditReplyMessageActivity : AppCompatActivity() {

    private lateinit var repliesInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_reply_message)
        title = getString(R.string.edit_quick_replies)
        repliesInput = findViewById(R.id.etReplies)
        repliesInput.setText(ReplyChipGroup.getReplies(this).joinToString("\n"))
        findViewById<Button>(R.id.btnSaveReplies).setOnClickListener {
            // lines() splits on \n, \r\n and \r, so the \n joining above reads back as the same
            // replies; the screen closes only through this button.
            ReplyChipGroup.saveReplies(this, repliesInput.text.toString().lines())
            finish()
        }
    }
}
