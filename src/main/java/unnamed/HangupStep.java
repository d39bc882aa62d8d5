/*
 * A call step that hangs up; it takes no parameter, so it reports an empty one, and its copy keeps
 * only the step number.
 */
package unnamed;

import android.content.Context;

import com.welsanor.settings.R;

/**
 * Ends the call.
 */
public class HangupStep extends StatusStep {

    public HangupStep(int step) {
        super(step);
    }

    @Override
    public String getType() {
        return "hangup";
    }

    @Override
    public String getParameter() {
        return "";
    }

    @Override
    public String describe(Context context) {
        return context.getString(R.string.settings_step_hangup);
    }

    @Override
    public StatusStep copy() {
        // The step number is the only state, so it is all the copy needs.
        return new HangupStep(step);
    }
}
