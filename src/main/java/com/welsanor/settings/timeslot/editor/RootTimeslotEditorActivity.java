/*
 * Works on working copies: the period list and the spinner position are edited in place and
 * written into the slot only by save, which returns it as JSON and finishes; leaving any other way
 * returns no result. Statuses arrive as a map and are kept as a list whose order fixes the spinner
 * positions. The same map resolves the slot's own status from its JSON. Periods change through
 * editPeriod's dialog, which builds a new period object each time rather than altering the old
 * one.
 */
package com.welsanor.settings.timeslot.editor;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.R;
import com.welsanor.settings.SettingsThemedActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.AppSettings;
import unnamed.MatchingStatus;
import unnamed.NumberingJson;
import unnamed.TimePeriod;
import unnamed.TimeSlot2;
import unnamed.TimeSlotPart;
import unnamed.TimeSlotPartC;
import unnamed.TimeslotProvider;

/**
 * Edits one time slot: its name, description, periods and the status it is matched to. The slot
 * and the user's statuses come in EXTRA_TIME_SLOT and EXTRA_STATUSES (as NumberingJson writes
 * them); the slot goes back in EXTRA_TIME_SLOT with RESULT_OK when the user saves, and the screen
 * that opened the editor stores it. A slot the user does not own (set up for them on the server)
 * keeps its name and periods; only its status can be changed. Periods on chosen weekdays (or every
 * day) can be added and changed here; other kinds of period are shown and can be removed.
 */
public abstract class RootTimeslotEditorActivity extends SettingsThemedActivity {

    /**
     * Intent keys used both ways: EXTRA_TIME_SLOT carries the slot in and the edited slot back,
     * while EXTRA_STATUSES only comes in.
     */
    public static final String EXTRA_TIME_SLOT = "com.welsanor.settings.timeslot.editor.TIME_SLOT";
    public static final String EXTRA_STATUSES = "com.welsanor.settings.timeslot.editor.STATUSES";

    public TimeslotProvider timeslotProvider;
    public TimeSlot2 timeSlot;
    /**
     * Same order as the spinner's items after its first, which stands for no status: spinner
     * position p means statuses.get(p - 1).
     */
    public final List<MatchingStatus> statuses = new ArrayList<>();
    /**
     * Working copy of the slot's periods; entries are added, replaced and removed here and written
     * into the slot only by save.
     */
    public final List<TimeSlotPart> periods = new ArrayList<>();
    public EditText nameInput;
    public EditText descriptionInput;
    public Spinner statusSpinner;
    public PeriodAdapter periodAdapter;

    /**
     * Colour behind the notice shown when the slot can't be edited; getAccentColor tints the
     * status label and the periods header.
     */
    public abstract int getSemitransparentColor();

    public abstract int getAccentColor();

    /**
     * @param addDefaults true when new periods start at working hours
     */
    public abstract TimeslotProvider createTimeslotProvider(boolean addDefaults);

    @Override
    public int getLayoutResId() {
        return R.layout.settings_activity_timeslot_editor;
    }

    public boolean isEditable() {
        return !timeSlot.isOwner();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        timeslotProvider = createTimeslotProvider(true);
        String statusesJson = getIntent().getStringExtra(EXTRA_STATUSES);
        LinkedHashMap<String, MatchingStatus> statusMap = statusesJson != null
                ? NumberingJson.statusesFromJson(statusesJson) : new LinkedHashMap<String, MatchingStatus>();
        statuses.addAll(statusMap.values());
        String slotJson = getIntent().getStringExtra(EXTRA_TIME_SLOT);
        // The slot's status is resolved against the same map the spinner is built from, so the id
        // comparison below can find it; with no slot in the Intent, a new one comes from the
        // provider.
        timeSlot = slotJson != null ? NumberingJson.timeSlotFromJson(slotJson, statusMap)
                : timeslotProvider.createTimeSlot(this);
        if (timeSlot.getComponents() != null) {
            periods.addAll(timeSlot.getComponents());
        }
        // A null or empty id marks a slot the store has not added yet, which picks the add title.
        boolean isNew = timeSlot.getId() == null || timeSlot.getId().isEmpty();
        setUpToolbar((Toolbar) findViewById(R.id.toolbar),
                getString(isNew ? R.string.settings_add_timeslot : R.string.settings_edit_timeslot));

        nameInput = findViewById(R.id.etName);
        nameInput.setText(timeSlot.getName());
        descriptionInput = findViewById(R.id.etDescription);
        descriptionInput.setText(timeSlot.getDescription());
        ((TextView) findViewById(R.id.tvStatusLabel)).setTextColor(color(getAccentColor()));
        ((TextView) findViewById(R.id.tvPeriodsHeader)).setTextColor(color(getAccentColor()));

        List<String> names = new ArrayList<>();
        names.add(getString(R.string.settings_no_status));
        // Example: statuses A, B, C and a slot matched to B give names [no status, A, B, C] and
        // selected 2, and save maps position 2 back to statuses.get(1), B. A slot with no status,
        // or whose status id is not among them, keeps 0.
        int selected = 0;
        for (int i = 0; i < statuses.size(); i++) {
            names.add(statuses.get(i).getName());
            if (timeSlot.getMatchingStatus() != null && statuses.get(i).getId().equals(timeSlot.getMatchingStatus().getId())) {
                selected = i + 1;
            }
        }
        statusSpinner = findViewById(R.id.spStatus);
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statusAdapter);
        statusSpinner.setSelection(selected);

        RecyclerView periodsView = findViewById(R.id.rvPeriods);
        periodsView.setLayoutManager(new LinearLayoutManager(this));
        periodAdapter = new PeriodAdapter();
        periodsView.setAdapter(periodAdapter);

        View addPeriod = findViewById(R.id.btnAddPeriod);
        // -1 tells editPeriod to append; the form starts from a fresh period made by the provider.
        addPeriod.setOnClickListener(v -> editPeriod(-1, timeslotProvider.createPeriod(this)));

        View readOnly = findViewById(R.id.tvReadOnly);
        readOnly.setBackgroundColor(color(getSemitransparentColor()));
        // Only the name, the description and the add button are locked; the status spinner stays
        // enabled and save still works, while PeriodAdapter hides the remove buttons and the
        // period form.
        if (!isEditable()) {
            nameInput.setEnabled(false);
            descriptionInput.setEnabled(false);
            addPeriod.setVisibility(View.GONE);
            readOnly.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A form for a period on weekdays: its name, the days and the times. Ticking every day makes a
     * period that holds every day; ticking none is refused.
     *
     * @param position where the period goes, or -1 for a new one at the end
     */
    public void editPeriod(final int position, TimeSlotPart period) {
        View form = LayoutInflater.from(this).inflate(R.layout.settings_dialog_period, null);
        final EditText name = form.findViewById(R.id.etPeriodName);
        final TimePicker from = form.findViewById(R.id.tpFrom);
        final TimePicker to = form.findViewById(R.id.tpTo);
        LinearLayout daysView = form.findViewById(R.id.llDays);
        // Checkbox i stands for weekday index i, the same index used in the SparseBooleanArray a
        // TimeSlotPartC holds.
        final CheckBox[] days = new CheckBox[7];
        for (int day = 0; day < 7; day++) {
            days[day] = new CheckBox(this);
            days[day].setText(TimeSlotPart.weekdayName(day));
            daysView.addView(days[day]);
        }
        name.setText(period.getName());
        from.setIs24HourView(true);
        to.setIs24HourView(true);
        long start = period.getStartTimeOn(java.util.Calendar.getInstance());
        long end = period.getEndTimeOn(java.util.Calendar.getInstance());
        // Shows the whole hours of the value and the minutes left over, e.g. 34,200,000 ms gives 9
        // and 30.
        from.setCurrentHour((int) TimeUnit.MILLISECONDS.toHours(start));
        from.setCurrentMinute((int) (TimeUnit.MILLISECONDS.toMinutes(start) % 60));
        to.setCurrentHour((int) TimeUnit.MILLISECONDS.toHours(end));
        to.setCurrentMinute((int) (TimeUnit.MILLISECONDS.toMinutes(end) % 60));
        // Only a TimeSlotPartC has its own days; any other period is shown with all seven ticked.
        for (int day = 0; day < 7; day++) {
            days[day].setChecked(!(period instanceof TimeSlotPartC) || ((TimeSlotPartC) period).getWeekdays().get(day));
        }

        // The OK listener is null here and set on the button after show(), so a refused input (no
        // day ticked) leaves the dialog open instead of closing it.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.settings_period)
                .setView(form)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            SparseBooleanArray weekdays = new SparseBooleanArray(7);
            int count = 0;
            for (int day = 0; day < 7; day++) {
                weekdays.put(day, days[day].isChecked());
                if (days[day].isChecked()) count++;
            }
            if (count == 0) {
                name.setError(getString(R.string.settings_period_days_required));
                return;
            }
            long startTime = AppSettings.getMillisFromHoursMinutes(from.getCurrentHour(), from.getCurrentMinute());
            long endTime = AppSettings.getMillisFromHoursMinutes(to.getCurrentHour(), to.getCurrentMinute());
            String periodName = name.getText().toString().trim();
            // Seven ticked days give a TimePeriod, fewer give a TimeSlotPartC: Monday to Friday
            // (5) keeps the weekdays, while all seven drop them. The new object replaces the old
            // one, so any description the old period had is lost.
            TimeSlotPart edited = count == 7
                    ? new TimePeriod(periodName, "", startTime, endTime)
                    : new TimeSlotPartC(periodName, "", startTime, endTime, weekdays);
            // -1 appends; any other position replaces that entry in periods, so the list keeps its
            // order.
            if (position < 0) {
                periods.add(edited);
            } else {
                periods.set(position, edited);
            }
            periodAdapter.notifyDataSetChanged();
            dialog.dismiss();
        });
    }

    /**
     * A slot needs a name. Its periods and status go back to the screen that opened the editor.
     */
    public void save() {
        // A blank or whitespace-only name is refused, and the editor stays open with nothing
        // returned.
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            nameInput.setError(getString(R.string.settings_timeslot_name_required));
            return;
        }
        timeSlot.setName(name);
        timeSlot.description = descriptionInput.getText().toString().trim();
        // A new list, so the slot does not share its periods with the adapter.
        timeSlot.components = new ArrayList<>(periods);
        int selected = statusSpinner.getSelectedItemPosition();
        timeSlot.setMatchingStatus(selected > 0 ? statuses.get(selected - 1) : null);
        // The result holds only the slot; the statuses are not sent back, and the chosen status
        // travels inside the slot.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TIME_SLOT, NumberingJson.timeSlotToJson(timeSlot)));
        finish();
    }

    /**
     * Shows periods and, when isEditable is true, lets rows be removed or opened in the period
     * form.
     */
    public class PeriodAdapter extends RecyclerView.Adapter<PeriodAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.settings_item_step, parent, false));
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            TimeSlotPart period = periods.get(position);
            // A period with a name shows as "name: summary", one without as the summary alone.
            String name = period.getName() == null || period.getName().isEmpty() ? "" : period.getName() + ": ";
            holder.text.setText(name + period.getSummary());
            holder.remove.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
            holder.remove.setOnClickListener(v -> {
                // The position is read at tap time, so removing rows one after another removes the
                // row tapped rather than the one bound there first.
                periods.remove(holder.getAdapterPosition());
                notifyDataSetChanged();
            });
            holder.itemView.setOnClickListener(v -> {
                TimeSlotPart tapped = periods.get(holder.getAdapterPosition());
                // Only an object whose class is exactly TimePeriod, or a TimeSlotPartC, opens the
                // form; other kinds of period can only be removed.
                if (isEditable() && (tapped.getClass() == TimePeriod.class || tapped instanceof TimeSlotPartC)) {
                    editPeriod(holder.getAdapterPosition(), tapped);
                }
            });
        }

        @Override
        public int getItemCount() {
            return periods.size();
        }

        public class Holder extends RecyclerView.ViewHolder {
            public final TextView text;
            public final ImageButton remove;

            public Holder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.tvStep);
                remove = itemView.findViewById(R.id.ibRemove);
            }
        }
    }
}
