/*
 * Dialog-style screen that edits the text shown with a presence state. The state integer comes
 * lazily from the launching intent's "state" extra and seeds the text field with that state's
 * default text. An emoji panel presenter is wired to the same field, and the two emoji listener
 * callbacks insert into or delete from it. Confirming sends the text through PresenceHelper only
 * when the last login server version is at least 5.3, then closes the screen. Cancelling just
 * closes it.
 */
package com.welsanor.messaging.v2.edit.status;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.welsanor.frsiplibrary.presence.PresenceHelper;
import com.welsanor.frsiplibrary.presence.State;
import com.welsanor.messaging.R;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import kotlin.LazyKt;

import unnamed.AppSettings;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import unnamed.EmojiconsPresenter;
import kotlin.Lazy;
import unnamed.PresenceStatusText;
import unnamed.PresenceStatusUpdate;

public final class EditPresenceStatusDialogActivity extends AppCompatActivity
        implements EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener {

    /**
     * Evaluated on the first getState() call, which happens during onCreate when the intent is
     * available. A missing extra yields state 1.
     */
    public final Lazy stateLazy =
            LazyKt.lazy(() -> getIntent().getIntExtra("state", 1));

    private int getState() {
        return ((Number) stateLazy.getValue()).intValue();
    }

    public EmojiconsPresenter emojiconsHelper;
    public ImageView emojiconsButton;
    public LinearLayout flEmojicon;
    public EditText etPresenceStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_presence_status);
        initViews();
    }

    public Button cancelButton;
    public Button sureButton;

    /**
     * Must run after setContentView. The status field is assigned before the presenter is built
     * because the presenter receives etPresenceStatus.
     */
    private void initViews() {
        EditText et = findViewById(R.id.et_status);
        et.setText(PresenceStatusText.forState(getState(), this));
        etPresenceStatus = et;

        Button cancelButton = findViewById(R.id.dialog_btn_cancel);
        cancelButton.setOnClickListener(v -> onCancelClick());
        this.cancelButton = cancelButton;
        Button sureButton = findViewById(R.id.dialog_btn_sure);
        sureButton.setOnClickListener(v -> onSureClick());
        this.sureButton = sureButton;

        flEmojicon = findViewById(R.id.flEmojicon);
        emojiconsButton = findViewById(R.id.emoticonShow);

        emojiconsHelper = new EmojiconsPresenter(this,
                etPresenceStatus,
                flEmojicon, null, emojiconsButton);
        emojiconsHelper.setup();
    }

    private void onCancelClick() {
        finish();
    }

    private void onSureClick() {
        saveStatus();
    }

    private void saveStatus() {
        String status = etPresenceStatus.getText().toString();
        // Status text is only sent to servers of version 5.3 or later; the state's default text is sent as empty.
        if (AppSettings.isVersionAtLeast(AppSettings.getLastLoginServerVersion(this), "5.3")) {
            State.AVAILABLE.getStatus();
            // Both branches send the same state taken from the intent, so only the text differs
            // between them.
            if (!status.equals(PresenceStatusText.forState(getState(), this)))
                PresenceHelper.Companion.getInstance(this).updateStatus(new PresenceStatusUpdate(getState(), status));
            else
                PresenceHelper.Companion.getInstance(this).updateStatus(new PresenceStatusUpdate(getState(), ""));
        }
        // Runs whether or not the server version check passed, so on older servers the dialog
        // closes without sending anything.
        finish();
    }

    @Override
    public void onEmojiconBackspaceClicked(View view) {
        // Called by the hosted emoji fragment; it deletes from the status field, the same field
        // that onEmojiconClicked inserts into.
        EmojiconsFragment.backspace(etPresenceStatus);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(etPresenceStatus, emojicon);
    }
}
