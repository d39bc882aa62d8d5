/*
 * Builds new slots and periods from string resources; a flag fixed at construction picks a
 * Monday-to-Friday working-hours period or an all-day one. createTimeSlot reuses createPeriod, so
 * a default slot's one period equals a new default period.
 */
package unnamed;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.welsanor.settings.R;

import java.util.ArrayList;

/**
 * With defaults, a new slot and a new period cover working hours, Monday to Friday 09:00-17:00; without,
 * a new slot has no periods and a new period runs all day.
 */
public class TimeslotProviderImpl implements TimeslotProvider {

    private final boolean addDefaults;

    public TimeslotProviderImpl(boolean addDefaults) {
        this.addDefaults = addDefaults;
    }

    public static TimeslotProviderImpl newInstance(boolean addDefaults) {
        return new TimeslotProviderImpl(addDefaults);
    }

    @Override
    public TimeSlot2 createTimeSlot(Context context) {
        ArrayList<TimeSlotPart> periods = new ArrayList<>();
        if (addDefaults) {
            // Without defaults the slot starts with an empty period list.
            periods.add(createPeriod(context));
        }
        return new TimeSlot2(context.getString(R.string.settings_new_timeslot), "", periods, null);
    }

    @Override
    public TimeSlotPart createPeriod(Context context) {
        String name = context.getString(R.string.settings_new_period);
        if (!addDefaults) {
            // The last four arguments 0, 0, 23, 59 give the all-day span.
            return new TimePeriod(name, "", 0, 0, 23, 59);
        }
        SparseBooleanArray weekdays = new SparseBooleanArray(7);
        for (int day = 0; day < 7; day++) {
            // Every key 0-6 is written, true only for 1-5, so getWeekString later gives "12345".
            weekdays.put(day, day >= 1 && day <= 5);
        }
        // 9:00 and 17:00 become milliseconds from midnight, the unit of a period's times.
        return new TimeSlotPartC(name, "", AppSettings.getMillisFromHoursMinutes(9, 0),
                AppSettings.getMillisFromHoursMinutes(17, 0), weekdays);
    }
}
