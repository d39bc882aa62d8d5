/*
 * The public fields are the step's whole state: getParameter serialises them into twelve
 * comma-separated fields, describe builds a localised summary, and copy duplicates them; the step
 * number goes to StatusStep.
 */
package unnamed;

import android.content.Context;

import com.welsanor.settings.R;

/**
 * Rings a number (or the user's own extension) for a while. Its parameter holds twelve fields:
 * 0 number, 1 show the original caller id, 2 call screening, 4 confirm the answer, 6 ring time in
 * seconds, 8 "{SELFEXT}" when the user's own extension rings, 11 record the call; the others are
 * empty.
 */
public class DialStep extends StatusStep {

    public static final String SELF_EXTENSION = "{SELFEXT}";

    public String number;
    public boolean callScreening;
    public boolean confirmAnswer;
    public boolean ringOwnExtension;
    public boolean recordCall;
    public String ringTime;
    public boolean showCallerId;

    public DialStep(int step, String number, boolean callScreening, boolean confirmAnswer, boolean ringOwnExtension,
                    boolean recordCall, String ringTime, boolean showCallerId) {
        super(step);
        this.number = number;
        this.callScreening = callScreening;
        this.confirmAnswer = confirmAnswer;
        this.ringOwnExtension = ringOwnExtension;
        this.recordCall = recordCall;
        this.ringTime = ringTime;
        this.showCallerId = showCallerId;
    }

    @Override
    public String getType() {
        return "dial";
    }

    @Override
    public String getParameter() {
        String[] fields = new String[12];
        // Without the fill, unset slots would be null and String.join would write them as "null";
        // with it, fields 3, 5, 7, 9 and 10 come out blank.
        java.util.Arrays.fill(fields, "");
        fields[0] = number == null ? "" : number;
        fields[1] = flag(showCallerId);
        fields[2] = flag(callScreening);
        fields[4] = flag(confirmAnswer);
        fields[6] = ringTime == null ? "" : ringTime;
        // Field 0 keeps the number even when the own extension rings.
        fields[8] = ringOwnExtension ? SELF_EXTENSION : "";
        fields[11] = flag(recordCall);
        // E.g. number "200", caller id and confirm on, screening and recording off, ring time "20"
        // gives "200,1,0,,1,,20,,,,,0", always with eleven commas.
        return String.join(",", fields);
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    @Override
    public String describe(Context context) {
        // ringOwnExtension wins over a set number, and a null or empty number also reads as the
        // own extension.
        String target = ringOwnExtension || number == null || number.isEmpty()
                ? context.getString(R.string.settings_step_own_extension) : number;
        // A blank ring time selects the format without a duration; otherwise getString receives
        // both target and ringTime.
        String text = ringTime == null || ringTime.isEmpty()
                ? context.getString(R.string.settings_step_dial, target)
                : context.getString(R.string.settings_step_dial_for, target, ringTime);
        // Only call screening is mentioned; caller id, confirmation and recording don't change the
        // text.
        if (callScreening) {
            text += " " + context.getString(R.string.settings_step_call_screening);
        }
        return text;
    }

    @Override
    public StatusStep copy() {
        // Strings and booleans only, so changing the copy's public fields never affects this step.
        return new DialStep(step, number, callScreening, confirmAnswer, ringOwnExtension, recordCall, ringTime, showCallerId);
    }

    public String getNumber() {
        return number;
    }

    public String getRingTime() {
        return ringTime;
    }

    public boolean isRingOwnExtension() {
        return ringOwnExtension;
    }

    public boolean isCallScreening() {
        return callScreening;
    }
}
