/*
 * Base of the step types. Each subclass gives its type, its parameter text, a description and a
 * copy; the base keeps the step number and builds the server JSON from these. renumber puts the
 * order numbers right again after steps are added, removed or moved in a list.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One step of a number status: what happens to a call at that point (ring numbers, go to
 * voicemail, hang up). Steps run in the order of their step numbers. The server sends and takes a
 * step as {"step": number, "step_type": type, "parameter": comma-separated fields}.
 */
public abstract class StatusStep {

    /**
     * The step's position in its status, counting from 1.
     */
    public int step;

    protected StatusStep(int step) {
        this.step = step;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * "dial", "voicemail" or "hangup".
     */
    public abstract String getType();

    /**
     * The step's fields, comma-separated, as TimeSlotSettingsClient.parseSteps reads them back.
     */
    public abstract String getParameter();

    /**
     * What the step does, in words, e.g. "Ring 1002 for 20 seconds".
     */
    public abstract String describe(Context context);

    /**
     * A copy with the same fields, so an editor can change it without touching the original.
     */
    public abstract StatusStep copy();

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // Sent as text, so step 3 goes out as "3".
        object.put("step", String.valueOf(step));
        object.put("step_type", getType());
        object.put("parameter", getParameter());
        return object;
    }

    /**
     * Numbers the steps 1, 2, 3… in list order.
     */
    public static void renumber(List<? extends StatusStep> steps) {
        // For example, after the second of three steps numbered 1, 2, 3 is removed, the remaining
        // 1 and 3 become 1 and 2. An empty list is left as it is.
        for (int i = 0; i < steps.size(); i++) {
            steps.get(i).setStep(i + 1);
        }
    }
}
