/*
 * Edits a status in memory and hands it back; nothing is stored here. onCreate parses the status
 * or makes a new one, fills the inputs and binds the step list straight to status.getSteps(), so
 * adding, editing and removing steps change the status object itself, after which the adapter is
 * told. save copies the name and description in, renumbers the steps and returns the result;
 * leaving any other way returns no result.
 */
package com.welsanor.settings.status.editor;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.R;
import com.welsanor.settings.SettingsThemedActivity;

import unnamed.DialStep;
import unnamed.MatchingStatus;
import unnamed.NumberingJson;
import unnamed.StatusProvider;
import unnamed.StatusStep;
import unnamed.VoicemailStep;

/**
 * Edits one number status: its name, description and steps. The status comes in EXTRA_STATUS (as
 * NumberingJson writes it; without it a new status is made) and goes back the same way with
 * RESULT_OK when the user saves; the screen that opened the editor stores it. Both the status and
 * the time slot screens open this editor.
 */
public abstract class RootStatusEditorActivity extends SettingsThemedActivity {

    /**
     * The same key carries the status JSON both into this screen and back out of it.
     */
    public static final String EXTRA_STATUS = "com.welsanor.settings.status.editor.STATUS";

    public StatusProvider statusProvider;
    /**
     * The one object every edit changes; its step list is the adapter's data.
     */
    public MatchingStatus status;
    public EditText nameInput;
    public EditText descriptionInput;
    public RecyclerView stepsView;
    public StepAdapter stepAdapter;

    public abstract int getAccentColor();

    public abstract int getSubtitleTextColor();

    public abstract int getHintColor();

    /**
     * @param addDefaults true when new steps start with the default values
     */
    public abstract StatusProvider createStatusProvider(boolean addDefaults);

    @Override
    public int getLayoutResId() {
        return R.layout.settings_activity_status_editor;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // true: steps added here start with default values.
        statusProvider = createStatusProvider(true);
        String json = getIntent().getStringExtra(EXTRA_STATUS);
        // Without the extra, a fresh status comes from the provider.
        status = json != null ? NumberingJson.statusFromJson(json) : statusProvider.createStatus(this);
        // A status with a null or empty id counts as new, which changes only the title.
        boolean isNew = status.getId() == null || status.getId().isEmpty();
        setUpToolbar((Toolbar) findViewById(R.id.toolbar),
                getString(isNew ? R.string.settings_add_status : R.string.settings_edit_status));

        nameInput = findViewById(R.id.etName);
        nameInput.setText(status.getName());
        nameInput.setHintTextColor(color(getHintColor()));
        descriptionInput = findViewById(R.id.etDescription);
        descriptionInput.setText(status.getDescription());
        descriptionInput.setHintTextColor(color(getHintColor()));
        ((TextView) findViewById(R.id.tvStepsHeader)).setTextColor(color(getAccentColor()));

        stepsView = findViewById(R.id.rvSteps);
        stepsView.setLayoutManager(new LinearLayoutManager(this));
        stepAdapter = new StepAdapter();
        stepsView.setAdapter(stepAdapter);

        findViewById(R.id.btnAddDial).setOnClickListener(v -> addStep("dial"));
        findViewById(R.id.btnAddVoicemail).setOnClickListener(v -> addStep("voicemail"));
        findViewById(R.id.btnAddHangup).setOnClickListener(v -> addStep("hangup"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void addStep(String type) {
        // The new step's number is its 1-based place: with 2 steps already, it gets 3.
        StatusStep step = statusProvider.createStep(type, status.getSteps().size() + 1);
        status.getSteps().add(step);
        // Only the new last row is announced; its editor then opens straight away.
        stepAdapter.notifyItemInserted(status.getSteps().size() - 1);
        editStep(step);
    }

    public void removeStep(int position) {
        // Removing by position and then renumbering closes the gap: removing step 2 of 3 makes the
        // old step 3 number 2. Every row's text can change, so the whole list is refreshed.
        status.getSteps().remove(position);
        StatusStep.renumber(status.getSteps());
        stepAdapter.notifyDataSetChanged();
    }

    /**
     * Dial steps get a form (number, ring time, own extension, call screening), voicemail steps a
     * choice of greeting; hang-up steps have nothing to edit.
     */
    public void editStep(final StatusStep step) {
        if (step instanceof DialStep) {
            final DialStep dial = (DialStep) step;
            // With a null parent the form is inflated without layout params from a parent; the
            // dialog takes it as its view.
            View form = LayoutInflater.from(this).inflate(R.layout.settings_dialog_dial_step, null);
            final EditText number = form.findViewById(R.id.etNumber);
            final EditText ringTime = form.findViewById(R.id.etRingTime);
            final CheckBox ownExtension = form.findViewById(R.id.cbOwnExtension);
            final CheckBox callScreening = form.findViewById(R.id.cbCallScreening);
            number.setText(dial.number);
            ringTime.setText(dial.ringTime);
            ownExtension.setChecked(dial.ringOwnExtension);
            callScreening.setChecked(dial.callScreening);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.settings_step_dial_title)
                    .setView(form)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // The fields change only on OK, and are trimmed; Cancel leaves the step as
                        // it was.
                        dial.number = number.getText().toString().trim();
                        dial.ringTime = ringTime.getText().toString().trim();
                        dial.ringOwnExtension = ownExtension.isChecked();
                        dial.callScreening = callScreening.isChecked();
                        stepAdapter.notifyDataSetChanged();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if (step instanceof VoicemailStep) {
            final VoicemailStep voicemail = (VoicemailStep) step;
            String[] greetings = {getString(R.string.settings_greeting_unavailable),
                    getString(R.string.settings_greeting_busy), getString(R.string.settings_greeting_none)};
            new AlertDialog.Builder(this)
                    .setTitle(R.string.settings_step_voicemail_title)
                    .setSingleChoiceItems(greetings, Math.min(Math.max(voicemail.voicemailType, 0), 2), (dialog, which) -> {
                        // The chosen index is stored as the type, in the order of the greetings
                        // array.
                        voicemail.voicemailType = which;
                        stepAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    })
                    .show();
        }
    }

    /**
     * A status needs a name. The steps are numbered in list order and the status goes back to the
     * screen that opened the editor.
     */
    public void save() {
        String name = nameInput.getText().toString().trim();
        // An empty or all-space name keeps the screen open with an error on the field.
        if (name.isEmpty()) {
            nameInput.setError(getString(R.string.settings_status_name_required));
            return;
        }
        status.setName(name);
        status.setDescription(descriptionInput.getText().toString().trim());
        // The steps are renumbered again so the stored numbers match the list order in the result.
        StatusStep.renumber(status.getSteps());
        // The whole status goes back as JSON; the opening screen decides how to store it.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_STATUS, NumberingJson.statusToJson(status)));
        finish();
    }

    public class StepAdapter extends RecyclerView.Adapter<StepAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.settings_item_step, parent, false));
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            StatusStep step = status.getSteps().get(position);
            // The number shown is the step's stored one, kept in line with the list by renumber
            // after removals.
            holder.text.setText(step.getStep() + ". " + step.describe(RootStatusEditorActivity.this));
            holder.text.setTextColor(color(getSubtitleTextColor()));
            holder.remove.setImageTintList(ColorStateList.valueOf(color(getAccentColor())));
            // The position is read at click time, not bind time, so after a removal the row acts
            // on the step it now shows.
            holder.itemView.setOnClickListener(v -> editStep(status.getSteps().get(holder.getAdapterPosition())));
            holder.remove.setOnClickListener(v -> removeStep(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return status.getSteps().size();
        }

        public class Holder extends RecyclerView.ViewHolder {
            public final TextView text;
            public final ImageButton remove;

            public Holder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.tvStep);
                remove = itemView.findViewById(R.id.ibRemove);
            }
        }
    }
}
