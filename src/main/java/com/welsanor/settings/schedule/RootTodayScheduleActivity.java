/*
 * Shows today's schedule as a sectioned list that is rebuilt on every resume. loadSchedule first
 * fills the statuses and timeSlots maps, then fetches the schedules; the maps must be filled first
 * because toEntry looks each schedule's status and slot up in them. showSchedules rebuilds entries
 * and rows together: entries feed the section headers and rows feed RowAdapter, which the section
 * adapter wraps. findOverride reads entries to decide whether the end-override item shows. Ending
 * an override calls the store and reloads everything on success.
 */
package com.welsanor.settings.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.R;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;
import com.welsanor.settings.today.schedule.FrsipTodayScheduleActivity;
import com.welsanor.settings.today.schedule.ScheduleSectionAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppSettings;
import unnamed.MatchingStatus;
import unnamed.Schedule;
import unnamed.ScheduleActionCallback;
import unnamed.ScheduleEntry;
import unnamed.ScheduleListCallback;
import unnamed.ScheduleStore;
import unnamed.StatusStep;
import unnamed.StatusTimeSlotCallback;
import unnamed.TimeSlot2;
import unnamed.TimeSlotPart;
import unnamed.TodayTimeslotStore;

/**
 * Today's schedule: one header per entry with its status and times (the entry in effect now
 * raised), the status' steps under it, and the time slot it comes from shown when the header is
 * tapped. Times no status covers read as disconnected calls; an override is marked. The menu opens
 * the app's status and time slot screens and ends an override.
 */
public abstract class RootTodayScheduleActivity extends FrsipTodayScheduleActivity {

    public ScheduleStore scheduleStore;
    public TodayTimeslotStore timeslotStore;
    /**
     * Keyed by status id and replaced on each load; a schedule whose id is missing here gets a
     * status built from its own fields in toEntry.
     */
    public final Map<String, MatchingStatus> statuses = new HashMap<>();
    /**
     * Keyed by time slot id; a slot found here lets toEntry list its periods for today.
     */
    public final Map<String, TimeSlot2> timeSlots = new HashMap<>();
    /**
     * One per schedule in start order; the section headers and findOverride read it, so it
     * reflects the last successful load only.
     */
    public final List<ScheduleEntry> entries = new ArrayList<>();
    /**
     * Every entry's lines in one flat list for RowAdapter; each section records the index where
     * its entry's lines begin.
     */
    public final List<String> rows = new ArrayList<>();
    public RecyclerView recyclerView;
    public TextView emptyView;
    public View loadingView;
    public RowAdapter rowAdapter;
    /**
     * Wraps rowAdapter and adds the headers, so it is the adapter set on the list.
     */
    public ScheduleSectionAdapter sectionAdapter;

    public abstract ScheduleStore createScheduleStore();

    public abstract TodayTimeslotStore createTimeslotStore();

    public abstract Class<? extends RootStatusActivity> getStatusActivityClass();

    public abstract Class<? extends RootTimeslotActivity> getTimeslotActivityClass();

    @Override
    public int getLayoutResId() {
        return R.layout.settings_activity_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // The stores are made here, before any load, because onResume runs after onCreate and
        // calls loadSchedule on them.
        scheduleStore = createScheduleStore();
        timeslotStore = createTimeslotStore();
        setUpToolbar((Toolbar) findViewById(R.id.toolbar), getString(R.string.settings_today_schedule));

        loadingView = findViewById(R.id.flLoading);
        emptyView = findViewById(R.id.tvEmpty);
        emptyView.setText(R.string.settings_no_schedule);
        recyclerView = findViewById(R.id.rvList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        rowAdapter = new RowAdapter();
        // The section adapter is given rowAdapter, so both must exist before the list gets its
        // adapter.
        sectionAdapter = new ScheduleSectionAdapter(this, rowAdapter) {
            @Override
            public int getStatusColorId() {
                return 0;
            }

            @Override
            public int getTimeslotColorId() {
                return 0;
            }

            @Override
            public int getIconColorId() {
                return getPrimaryColor();
            }
        };
        recyclerView.setAdapter(sectionAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume, not once, picks up changes made on the status or time slot
        // screens that the menu opens.
        loadSchedule();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu_today_schedule, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findOverride reads entries, so the item is hidden until a load finds an override;
        // showSchedules invalidates the menu so this check runs again.
        menu.findItem(R.id.menu_end_override).setVisible(findOverride() != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_statuses) {
            startActivity(new Intent(this, getStatusActivityClass()));
            return true;
        } else if (item.getItemId() == R.id.menu_timeslots) {
            startActivity(new Intent(this, getTimeslotActivityClass()));
            return true;
        } else if (item.getItemId() == R.id.menu_end_override) {
            confirmEndOverride();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * forbidden picks the access-denied text; otherwise errorMsg is put into the general failure
     * text. The loading view is hidden first, so callers need not do it.
     */
    public void showError(boolean forbidden, String errorMsg) {
        showLoading(false);
        Toast.makeText(this, forbidden ? getString(R.string.settings_forbidden)
                : getString(R.string.settings_request_failed, errorMsg), Toast.LENGTH_LONG).show();
    }

    /**
     * Loads the statuses and time slots the entries name, then the schedule.
     */
    public void loadSchedule() {
        // The loading view stays up until the schedule list arrives or either of the two loads
        // fails.
        showLoading(true);
        timeslotStore.loadStatusesAndTimeSlots(this, new StatusTimeSlotCallback() {
            @Override
            public void onStatusTimeSlotLoaded(Map<String, MatchingStatus> statusMap, Map<String, TimeSlot2> timeSlotMap) {
                // The maps are replaced rather than merged, so statuses and slots removed since
                // the last load drop out.
                statuses.clear();
                statuses.putAll(statusMap);
                timeSlots.clear();
                timeSlots.putAll(timeSlotMap);
                // The schedules are fetched only inside the first callback, once the maps hold the
                // new data; count and local are not used.
                scheduleStore.loadSchedules(RootTodayScheduleActivity.this, new ScheduleListCallback() {
                    @Override
                    public void onSchedulesLoaded(List<Schedule> schedules, int count, boolean local) {
                        showSchedules(schedules);
                        showLoading(false);
                    }

                    @Override
                    public void onFailure(boolean success, String errorMsg) {
                        showError(success, errorMsg);
                    }
                });
            }

            @Override
            public void onFailure(boolean success, String errorMsg) {
                showError(success, errorMsg);
            }
        });
    }

    /**
     * Milliseconds from midnight now.
     */
    public long getTimeOfDay() {
        // Only the hour and minute are passed, so seconds play no part in which entry counts as
        // current.
        Calendar now = Calendar.getInstance();
        return AppSettings.getMillisFromHoursMinutes(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    public void showSchedules(List<Schedule> schedules) {
        // The sort works on a copy, so the list the store handed back keeps its order.
        List<Schedule> sorted = new ArrayList<>(schedules);
        // Overrides sort by their override start, so an override from 13:00 sits among the entries
        // by that time.
        Collections.sort(sorted, (first, second) -> Long.compare(start(first), start(second)));
        long now = getTimeOfDay();
        // entries and rows are cleared together so that section start indexes count from the first
        // row again.
        entries.clear();
        rows.clear();
        List<ScheduleSectionAdapter.Section> sections = new ArrayList<>();
        for (Schedule schedule : sorted) {
            ScheduleEntry entry = toEntry(schedule, now);
            entries.add(entry);
            // rows.size() before this entry's lines are added is the index of its first line: with
            // entries of 3 and 1 steps, the sections start at 0 and 3.
            sections.add(new ScheduleSectionAdapter.Section(rows.size(), entry));
            List<StatusStep> steps = entry.getStatus().getSteps();
            // Every entry gets at least one line: one whose status id is empty reads as
            // disconnected, any other without steps as having no steps.
            if (steps == null || steps.isEmpty()) {
                rows.add(getString(entry.getStatusId().isEmpty()
                        ? R.string.settings_schedule_disconnected : R.string.settings_schedule_no_steps));
            } else {
                for (StatusStep step : steps) {
                    // Each line is the step's stored number, a dot and the step's own description.
                    rows.add(step.getStep() + ". " + step.describe(this));
                }
            }
        }
        // Both lists were rebuilt above; the rows are announced before the new sections are set.
        rowAdapter.notifyDataSetChanged();
        sectionAdapter.setSections(sections.toArray(new ScheduleSectionAdapter.Section[0]));
        emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        // Rebuilds the menu so onPrepareOptionsMenu checks again for an override.
        invalidateOptionsMenu();
    }

    /**
     * Start and end both switch on isOverride, so an entry's span never mixes override times with
     * slot times.
     */
    private static long start(Schedule schedule) {
        return schedule.isOverride() ? schedule.getOverrideStartTime() : schedule.getStartTime();
    }

    private static long end(Schedule schedule) {
        return schedule.isOverride() ? schedule.getOverrideEndTime() : schedule.getEndTime();
    }

    /**
     * The entry as shown. A status the lists do not hold keeps the name the schedule gives (a call
     * forwarding override gives the number); an override stands in the place of a time slot.
     */
    public ScheduleEntry toEntry(Schedule schedule, long now) {
        MatchingStatus status = statuses.get(schedule.getStatusId());
        // For an unknown status, one is built from the schedule's id and name with an empty
        // description and no steps, so showSchedules shows the disconnected or no-steps line.
        if (status == null) {
            String name = schedule.getStatusName() == null ? "" : schedule.getStatusName();
            // The schedule's name is formatted into the forwarded-to text; an empty name is still
            // formatted.
            if ("call_forward".equals(schedule.getStatusId())) {
                name = getString(R.string.settings_forwarded_to, name);
            }
            // A null id becomes an empty string, so the isEmpty check in showSchedules can be
            // made.
            status = new MatchingStatus(schedule.getStatusId() == null ? "" : schedule.getStatusId(), name, "",
                    new ArrayList<StatusStep>(), new ArrayList<StatusStep>());
        }
        TimeSlot2 timeSlot;
        String subtitleTime = "";
        // Overrides are checked first: their slot is never looked up and their subtitle time stays
        // empty.
        if (schedule.isOverride()) {
            timeSlot = new TimeSlot2("OVERRIDE_ID", "** Override **");
        } else if (timeSlots.containsKey(schedule.getTimeSlotId())) {
            // A known slot lists the periods that apply today as its subtitle.
            timeSlot = timeSlots.get(schedule.getTimeSlotId());
            subtitleTime = describePeriodsToday(timeSlot);
        } else {
            // An unknown slot keeps the schedule's own id and name, with no subtitle time.
            timeSlot = new TimeSlot2(schedule.getTimeSlotId() == null ? "" : schedule.getTimeSlotId(),
                    schedule.getTimeSlotName() == null ? "" : schedule.getTimeSlotName());
        }
        // Uses the same override-aware times as the sort.
        String titleTime = TimeSlotPart.formatTime(start(schedule)) + " - " + TimeSlotPart.formatTime(end(schedule));
        // The span is half-open: at 17:00 an entry from 09:00 to 17:00 is past and one from 17:00
        // to 18:00 is current, so of two touching entries only the later is raised.
        boolean current = start(schedule) <= now && now < end(schedule);
        return new ScheduleEntry(schedule, status, timeSlot, titleTime, subtitleTime, current);
    }

    /**
     * Joins the parts that apply today as start - end pairs with commas between them; a slot with
     * no parts, or none for today, gives an empty string.
     */
    private String describePeriodsToday(TimeSlot2 timeSlot) {
        StringBuilder text = new StringBuilder();
        Calendar today = Calendar.getInstance();
        if (timeSlot.getComponents() != null) {
            for (TimeSlotPart part : timeSlot.getComponents()) {
                // appliesOn decides for each part whether today counts; parts for other days are
                // skipped.
                if (part.appliesOn(today)) {
                    if (text.length() > 0) text.append(", ");
                    text.append(TimeSlotPart.formatTime(part.getStartTimeOn(today))).append(" - ")
                            .append(TimeSlotPart.formatTime(part.getEndTimeOn(today)));
                }
            }
        }
        return text.toString();
    }

    /**
     * Returns the first override in start order, or null when no entry is one.
     */
    public Schedule findOverride() {
        for (ScheduleEntry entry : entries) {
            if (entry.getSchedule().isOverride()) {
                return entry.getSchedule();
            }
        }
        return null;
    }

    public void confirmEndOverride() {
        // The override is looked up once and captured, so the dialog ends the one it was opened
        // for even if a reload replaces entries meanwhile.
        final Schedule override = findOverride();
        // The menu item can be stale between loads, so an empty result just does nothing.
        if (override == null) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.settings_end_override_question)
                .setPositiveButton(R.string.settings_end_override, (dialog, which) -> {
                    // loadSchedule shows the loading view again on success and hides it itself, so
                    // it stays up through the reload.
                    showLoading(true);
                    scheduleStore.cancelOverride(this, override, new ScheduleActionCallback() {
                        @Override
                        public void onSuccess() {
                            // Reloading drops the ended override from entries, and the menu item
                            // then hides.
                            loadSchedule();
                        }

                        @Override
                        public void onFailure(boolean success, String errorMsg) {
                            showError(success, errorMsg);
                        }
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The lines under the headers: the steps of each entry's status.
     */
    public class RowAdapter extends RecyclerView.Adapter<RowAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.settings_item_schedule_step, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Colours are set on every bind because recycled views may come from other rows.
            holder.text.setText(rows.get(position));
            holder.text.setTextColor(color(getSubtitleTextColor()));
            holder.divider.setBackgroundColor(color(getDividerColor()));
        }

        @Override
        public int getItemCount() {
            // Counts lines only; the headers are not rows of this adapter.
            return rows.size();
        }

        public class Holder extends RecyclerView.ViewHolder {
            public final TextView text;
            public final View divider;

            public Holder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.tvStep);
                divider = itemView.findViewById(R.id.vDivider);
            }
        }
    }
}
