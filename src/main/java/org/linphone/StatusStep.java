/*
 * A plain data holder for one step, with a copy constructor that duplicates every field including
 * the other-numbers list, and a set method that takes another step's values through such a copy.
 */
package org.linphone;

import java.util.ArrayList;

/**
 * One step of a status in the status screens (StatusFragment, StatusStepsFragment): either it
 * rings the user's phones and numbers for a while (dial), or, when its voicemail is enabled, it
 * sends the call to voicemail with a greeting. Steps run in the order of their index (1, 2, 3…).
 * The flags are "yes" or "no".
 */
public class StatusStep {

    /** What a ringing step rings, and for how long. */
    public static class Dial {
        /** Seconds to ring. */
        public String ringTime = "";
        public String deskphone = "no";
        public String mobile = "no";
        /**
         * Extra numbers rung besides the desk phone and mobile; StepDetailActivity stores them
         * trimmed, with empty entries dropped.
         */
        public ArrayList<String> otherNumbers = new ArrayList<String>();
        public String callScreening = "no";
    }

    /** Sending the call to voicemail. */
    public static class Voicemail {
        public String enabled = "no";
        /** The greeting played; "No" or empty for none. */
        public String greeting = "";
    }

    public String index = "";
    public Dial dial = new Dial();
    public Voicemail voicemail = new Voicemail();

    public StatusStep() {
    }

    /**
     * A copy, so an editor can change it without touching the original.
     */
    public StatusStep(StatusStep other) {
        index = other.index;
        dial.ringTime = other.dial.ringTime;
        dial.deskphone = other.dial.deskphone;
        dial.mobile = other.dial.mobile;
        // A new list, so adding or removing numbers on the copy leaves the original's list
        // untouched.
        dial.otherNumbers = new ArrayList<String>(other.dial.otherNumbers);
        dial.callScreening = other.dial.callScreening;
        voicemail.enabled = other.voicemail.enabled;
        voicemail.greeting = other.voicemail.greeting;
    }

    /**
     * Takes the fields of another step (an edited copy of this one).
     */
    public void set(StatusStep other) {
        // Copying first means this step ends up with its own Dial and Voicemail objects, sharing
        // nothing with other; anything still holding the old Dial or Voicemail object no longer
        // sees this step's values.
        StatusStep copy = new StatusStep(other);
        index = copy.index;
        dial = copy.dial;
        voicemail = copy.voicemail;
    }

    /** The step's number. */
    @Override
    public String toString() {
        return index;
    }
}
