/*
 * Builds new statuses and steps for the status screens. The addDefaults flag, fixed when the
 * provider is made, decides whether they come prefilled.
 */
package unnamed;

import android.content.Context;

import com.welsanor.settings.R;

import java.util.ArrayList;

/**
 * With defaults, a new status rings the user's own extension for 20 seconds and then goes to
 * voicemail, and a new dial step rings the own extension for 20 seconds; without, a new status has
 * no steps and a new dial step no number.
 */
public class StatusProviderImpl implements StatusProvider {

    /**
     * The ring time in seconds, as the text that DialStep takes.
     */
    public static final String DEFAULT_RING_TIME = "20";

    private final boolean addDefaults;

    public StatusProviderImpl(boolean addDefaults) {
        this.addDefaults = addDefaults;
    }

    public static StatusProviderImpl newInstance(boolean addDefaults) {
        return new StatusProviderImpl(addDefaults);
    }

    @Override
    public MatchingStatus createStatus(Context context) {
        ArrayList<StatusStep> steps = new ArrayList<>();
        if (addDefaults) {
            // They are numbered 1 and 2, so the dial step runs before the voicemail step.
            steps.add(createStep("dial", 1));
            steps.add(createStep("voicemail", 2));
        }
        return new MatchingStatus("", context.getString(R.string.settings_new_status), "", steps,
                new ArrayList<StatusStep>());
    }

    @Override
    public StatusStep createStep(String type, int number) {
        // Any type other than "voicemail" and "hangup" falls through to the default and gives a
        // dial step, whether it is "dial" or not.
        switch (type) {
            case "voicemail":
                return new VoicemailStep(number, 0);
            case "hangup":
                return new HangupStep(number);
            default:
                // The ring time is DEFAULT_RING_TIME only when defaults are on; otherwise it is
                // empty.
                return new DialStep(number, "", false, false, addDefaults, false,
                        addDefaults ? DEFAULT_RING_TIME : "", false);
        }
    }
}
