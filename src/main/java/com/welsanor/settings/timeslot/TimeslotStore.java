/*
 * Each call answers through its callback, and the time slot screen passes callbacks that reload
 * the list afterwards, so every write is followed by a fresh loadTimeSlots.
 */
package com.welsanor.settings.timeslot;

import android.content.Context;

import java.util.List;

import unnamed.MatchingStatus;
import unnamed.ScheduleActionCallback;
import unnamed.StatusTimeSlotCallback;
import unnamed.TimeSlot2;

/**
 * Where the time slot screen loads and saves the user's time slots, their order and the statuses
 * they are matched to.
 */
public interface TimeslotStore {

    /**
     * Hands back statuses and slots as two maps; the screen lists the slots in the slot map's
     * iteration order, so that order is what it treats as priority.
     */
    void loadTimeSlots(Context context, StatusTimeSlotCallback callback);

    /**
     * Adds the slot when it has no id yet, else saves the changes to it and matches it to its
     * status.
     */
    void saveTimeSlot(Context context, TimeSlot2 timeSlot, ScheduleActionCallback callback);

    void removeTimeSlot(Context context, TimeSlot2 timeSlot, ScheduleActionCallback callback);

    /**
     * Saves the order of the slots: the first is tried first.
     */
    void saveOrder(Context context, List<TimeSlot2> timeSlots, ScheduleActionCallback callback);

    /**
     * Saves the changes to a status made from the time slot screen.
     */
    void saveStatus(Context context, MatchingStatus status, ScheduleActionCallback callback);
}
