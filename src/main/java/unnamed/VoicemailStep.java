/*
 * Describes a call step that sends the caller to the user's own voicemail box: getType gives the
 * fixed kind "voicemail", getParameter joins the own-mailbox marker and a greeting name from
 * TYPES, describe picks a localized label, and copy duplicates the step.
 */
package unnamed;

import android.content.Context;

import com.welsanor.settings.R;

/**
 * Sends the call to the user's voicemail with one of the greetings in TYPES. Its parameter is the
 * mailbox ("{SELFEXT}", the user's own) and the greeting type.
 */
public class VoicemailStep extends StatusStep {

    /**
     * Greeting types as the server names them; index 2 also stands for any type it does not know.
     */
    public static final String[] TYPES = {"unavailable", "busy", "none"};

    /**
     * Index into TYPES.
     */
    public int voicemailType;

    public VoicemailStep(int step, int voicemailType) {
        super(step);
        this.voicemailType = voicemailType;
    }

    @Override
    public String getType() {
        return "voicemail";
    }

    @Override
    public String getParameter() {
        // An index outside TYPES falls back to 2, so -1 or 5 both give "none" instead of throwing.
        int type = voicemailType >= 0 && voicemailType < TYPES.length ? voicemailType : 2;
        return DialStep.SELF_EXTENSION + "," + TYPES[type];
    }

    @Override
    public String describe(Context context) {
        // Only 0 and 1 have their own labels; 2 and any out-of-range index share the plain label,
        // because getParameter treats them alike.
        switch (voicemailType) {
            case 0:
                return context.getString(R.string.settings_step_voicemail_unavailable);
            case 1:
                return context.getString(R.string.settings_step_voicemail_busy);
            default:
                return context.getString(R.string.settings_step_voicemail);
        }
    }

    @Override
    public StatusStep copy() {
        return new VoicemailStep(step, voicemailType);
    }

    public int getVoicemailType() {
        return voicemailType;
    }
}
