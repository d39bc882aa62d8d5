/*
 * Shows a dialog for renaming a group and checks the entered name before handing it to the view
 * model. The starting name comes from the "group_name" intent extra and fills the input. Cancel
 * closes the dialog. Confirm either shows a "same name" notice or asks the view model to update
 * the name, passing a callback that reacts to the result. The emoji presenter and the two emoji
 * listener callbacks all edit that same input field.
 */
package com.welsanor.messaging.v2.edit.group.name

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.welsanor.messaging.R
import com.google.android.material.snackbar.Snackbar
import com.rockerhieu.emojicon.EmojiconsFragment
import com.rockerhieu.emojicon.emoji.Emojicon
import kotlinx.coroutines.launch
import com.rockerhieu.emojicon.EmojiconGridFragment
import unnamed.EmojiconsPresenter
import unnamed.RequestResult
import unnamed.ViewModelFactoryProvider

/**
 * Dialog Activity
 * Edit group's name
 */
class EditGroupNameDialogActivity : AppCompatActivity(), EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiconGridFragment.OnEmojiconClickedListener {

    /**Initial group name passed to the dialog activity to be shown in name input */
    private val initialName: String by lazy { readGroupNameExtra() }

    /**
     * Created lazily on first use through the shared factory, which receives the application and
     * this activity's intent extras.
     */
    private val viewModel: EditGroupNameDialogViewModel by viewModels {
        ViewModelFactoryProvider.getFactory(
            application,
            intent.extras
        )
    }

    lateinit var groupNameInput: EditText
    lateinit var confirmButton: Button
    lateinit var cancelButton: Button

    lateinit var emojiconContainer: LinearLayout
    lateinit var emojiconButton: ImageView
    lateinit var emojiconHandler: EmojiconsPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_edit_group_name)
        initViews()
    }

    /**
     * A missing extra becomes an empty string, so confirming an empty input counts as "unchanged"
     * and sends nothing.
     */
    private fun readGroupNameExtra(): String = intent.getStringExtra("group_name") ?: ""

    private fun initViews() {
        // This is the first read of the lazy initialName, and it happens after setContentView,
        // when the intent is available.
        groupNameInput = findViewById<EditText>(R.id.et_group_name).apply {
            setText(initialName)
        }

        // Closing here sends no request and keeps nothing that was typed.
        cancelButton = findViewById<Button>(R.id.dialog_btn_cancel).apply {
            setOnClickListener {
                finish()
            }
        }

        confirmButton = findViewById<Button>(R.id.dialog_btn_sure).apply {
            setOnClickListener {
                updateGroupName()
            }
        }

        // emoji
        emojiconContainer = findViewById(R.id.flEmojicon)
        emojiconButton = findViewById(R.id.emoticonShow)
        // The presenter is built from views found above, so this must come after those
        // findViewById calls, and setup runs only after construction.
        emojiconHandler = EmojiconsPresenter(this, groupNameInput, emojiconContainer, null, emojiconButton)
        emojiconHandler.setup()
    }

    private fun updateGroupName() {
        val newGroupName = groupNameInput.text.toString()
        // The comparison is exact text equality, so "Team" and "Team " differ and a trailing space
        // alone triggers a request.
        if(initialName != newGroupName) {
            // On success it shows the message carried in the result and closes the dialog. On any
            // other result the dialog stays open so the user can try again.
            val callback = { result: RequestResult<String> ->
                if(result is RequestResult.Success) {
                    val message = result.data
                    Snackbar.make(
                        groupNameInput,
                        message,
                        Snackbar.LENGTH_SHORT
                    ).show()

                    finish()
                } else {
                    Snackbar.make(
                        groupNameInput,
                        getString(R.string.name_update_failed),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }
            // The view model only queues the request and returns, and the callback runs later when
            // the response or error arrives.
            lifecycleScope.launch {
                viewModel.updateGroupName(
                    newGroupName,
                    callback
                )
            }
        } else {
            // An unchanged name never reaches the view model, and the dialog stays open.
            val message = getString(R.string.name_is_same)
            Snackbar.make(
                groupNameInput,
                message,
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Backspace from the emoji keyboard deletes from the name input.
     */
    override fun onEmojiconBackspaceClicked(v: View?) {
        EmojiconsFragment.backspace(groupNameInput)
    }

    /**
     * The picked emoji is inserted into the name input.
     */
    override fun onEmojiconClicked(emojicon: Emojicon?) {
        EmojiconsFragment.input(groupNameInput, emojicon)
    }

}
