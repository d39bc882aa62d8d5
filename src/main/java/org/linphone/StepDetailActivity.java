/*
 * Reads the step to edit from StatusStepsFragment.currentStep, fills the widgets from its yes/no
 * strings, and shows either the voicemail or the ringing options depending on the voicemail box.
 * Save validates the ringing fields, writes an edited copy back into the step, and copies that
 * into StatusStepsFragment.selectedStep when it is a different object. Cancel and back remove a
 * newly added step from the status's lists. Both clear the stepAdded flag and finish, so the
 * shared static state is reset for the next edit.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import welsanor.com.root.R;

import java.util.ArrayList;

import unnamed.Status;
import unnamed.StatusStepsFragment;
import unnamed.StepFlags;

/**
 * Editor for one step of the status open in the steps screen (StatusStepsFragment.currentStep):
 * either the call goes to voicemail with a greeting, or it rings the desk phone, the mobile and
 * other numbers, with or without call screening, for a number of seconds. Save keeps the step in
 * the status (its changes are sent with the status's own save); cancel drops a step just added.
 * A status the user may not edit is only shown.
 */
public class StepDetailActivity extends Activity {

    public StatusStep step;
    public CheckBox voicemailCheck;
    public EditText greetingField;
    public EditText ringTimeField;
    public CheckBox deskphoneCheck;
    public CheckBox mobileCheck;
    public EditText otherNumbersField;
    public CheckBox callScreeningCheck;
    public View dialOptions;
    public View voicemailOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_detail);

        step = StatusStepsFragment.currentStep;
        // With no step set there is nothing to show, so the screen closes before any widget is
        // touched.
        if (step == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.stepHeading)).setText(getString(R.string.step_num_heading, step.toString()));
        voicemailCheck = (CheckBox) findViewById(R.id.stepVoicemail);
        greetingField = (EditText) findViewById(R.id.stepGreeting);
        ringTimeField = (EditText) findViewById(R.id.stepRingTime);
        deskphoneCheck = (CheckBox) findViewById(R.id.stepDeskphone);
        mobileCheck = (CheckBox) findViewById(R.id.stepMobile);
        otherNumbersField = (EditText) findViewById(R.id.stepOtherNumbers);
        callScreeningCheck = (CheckBox) findViewById(R.id.stepCallScreening);
        dialOptions = findViewById(R.id.stepDialOptions);
        voicemailOptions = findViewById(R.id.stepVoicemailOptions);

        voicemailCheck.setChecked(isYes(step.voicemail.enabled));
        // A stored greeting of "No", in any case, means none and is shown as an empty field; save
        // writes "No" back when the field is left empty.
        greetingField.setText(step.voicemail.greeting.equalsIgnoreCase("no") ? "" : step.voicemail.greeting);
        ringTimeField.setText(step.dial.ringTime);
        deskphoneCheck.setChecked(isYes(step.dial.deskphone));
        mobileCheck.setChecked(isYes(step.dial.mobile));
        // For example, ["555", "777"] appears as "555, 777"; save splits on commas again.
        otherNumbersField.setText(String.join(", ", step.dial.otherNumbers));
        callScreeningCheck.setChecked(isYes(step.dial.callScreening));
        showOptions();
        voicemailCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showOptions();
            }
        });

        TextView save = (TextView) findViewById(R.id.stepSave);
        // With no current status the step counts as editable. Otherwise only a status whose
        // editable flag is yes, in any case, may be changed; for any other status the widgets are
        // disabled and save is hidden.
        boolean editable = Status.currentStatus == null || isYes(Status.currentStatus.editable);
        if (!editable) {
            save.setVisibility(View.GONE);
            voicemailCheck.setEnabled(false);
            greetingField.setEnabled(false);
            ringTimeField.setEnabled(false);
            deskphoneCheck.setEnabled(false);
            mobileCheck.setEnabled(false);
            otherNumbersField.setEnabled(false);
            callScreeningCheck.setEnabled(false);
        }
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.stepCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    private static boolean isYes(String value) {
        // Null or any value other than yes, ignoring case, is false.
        return value != null && value.equalsIgnoreCase("yes");
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    public void showOptions() {
        boolean voicemail = voicemailCheck.isChecked();
        voicemailOptions.setVisibility(voicemail ? View.VISIBLE : View.GONE);
        dialOptions.setVisibility(voicemail ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks the fields and keeps them in the step: a ringing step rings at least one phone or
     * number for a whole number of seconds.
     */
    public void save() {
        ArrayList<String> otherNumbers = new ArrayList<String>();
        // For example, " 555 , ,777" gives ["555", "777"]; blank pieces between commas are
        // dropped.
        for (String number : otherNumbersField.getText().toString().split(",")) {
            if (number.trim().length() > 0) {
                otherNumbers.add(number.trim());
            }
        }
        String ringTime = ringTimeField.getText().toString().trim();
        // Validation applies only to a ringing step; a voicemail step is saved whatever the
        // ringing fields hold.
        if (!voicemailCheck.isChecked()) {
            if (!deskphoneCheck.isChecked() && !mobileCheck.isChecked() && otherNumbers.isEmpty()) {
                showMessage(getString(R.string.message_step_nothing_to_ring));
                return;
            }
            // Digits only and at least 1: "15" passes, while "0", "1.5", "-3" and an empty field
            // are rejected.
            if (!ringTime.matches("[0-9]+") || Integer.parseInt(ringTime) < 1) {
                showMessage(getString(R.string.message_step_invalid_ring_time));
                return;
            }
        }

        StatusStep edited = new StatusStep(step);
        edited.voicemail.enabled = yesNo(voicemailCheck.isChecked());
        String greeting = greetingField.getText().toString().trim();
        edited.voicemail.greeting = greeting.length() > 0 ? greeting : "No";
        if (!voicemailCheck.isChecked()) {
            // A voicemail step keeps its previous ring time, since that field went unchecked.
            edited.dial.ringTime = ringTime;
        }
        // The ringing flags and numbers are saved even for a voicemail step, so they return if
        // voicemail is switched off later.
        edited.dial.deskphone = yesNo(deskphoneCheck.isChecked());
        edited.dial.mobile = yesNo(mobileCheck.isChecked());
        edited.dial.otherNumbers = otherNumbers;
        edited.dial.callScreening = yesNo(callScreeningCheck.isChecked());
        // After set, step holds new Dial and Voicemail objects built from the edited copy.
        step.set(edited);
        // An edited copy goes back into the status in place of the step it copies
        if (StatusStepsFragment.selectedStep != null && StatusStepsFragment.selectedStep != step
                && !StatusStepsFragment.stepAdded) {
            StatusStepsFragment.selectedStep.set(step);
        }
        // Cleared on every save, so a later cancel no longer removes this step.
        StatusStepsFragment.stepAdded = false;
        Status.nameChanged = false;
        StepFlags.stepSaved = false;
        finish();
    }

    /**
     * Leaves the step as it was; a step just added is taken out of the status again.
     */
    public void cancel() {
        if (StatusStepsFragment.stepAdded) {
            // Removed from both lists when they differ, so the new step lingers in neither.
            Status.currentSteps.remove(step);
            if (Status.currentStatus != null && Status.currentStatus.steps != Status.currentSteps) {
                Status.currentStatus.steps.remove(step);
            }
            StatusStepsFragment.stepAdded = false;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like cancel, so a step just added is also removed when leaving this way.
        cancel();
    }

    public void showMessage(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }
}
