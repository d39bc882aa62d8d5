/*
 * Shows a meeting's start and stop times and lets the user change each one through a date dialog
 * and then a time dialog. A tap on the start or end row calls showDatePicker, which seeds the
 * shared calendar from the current date, stores the matching apply action in pendingCallback and
 * opens the date dialog with pickerListener. onDateSet writes the day into the calendar and opens
 * the time dialog. onTimeSet writes the clock fields and runs pendingCallback, which passes the
 * calendar's time to updateDate. updateDate moves an earlier end one hour past a new start, then
 * pushes the range out through setRangeValue.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentManager;

import com.welsanor.virtualmeeting.R;
import com.welsanor.virtualmeeting.data.model.VirtualMeeting;
import com.welsanor.virtualmeeting.ui.ContentType;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import unnamed.MeetingTimeFormatter;
import unnamed.TimeRangeUtils;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * View for display start/stop time value[s].
 * @constructor Creates an instance.
 */
public final class EditCellDateTime extends EditCellAbs<VirtualMeeting, TimeRangeUtils>
        implements View.OnClickListener {

    /**
     * String resource ids for the dialog titles; showDatePicker picks the start or stop pair and
     * resolves it with getContext().getString.
     */
    public static final int START_TIME_TITLE = R.string.virtual_meeting_edit_time_picker_start_time;
    public static final int STOP_TIME_TITLE = R.string.virtual_meeting_edit_time_picker_stop_time;
    public static final int START_DATE_TITLE = R.string.virtual_meeting_edit_time_picker_start_date;
    public static final int STOP_DATE_TITLE = R.string.virtual_meeting_edit_time_picker_stop_date;

    public final AppCompatTextView meetingTimeView;
    public final AppCompatTextView startView;
    /** Peer layout/button.  */
    public final RelativeLayout startLayout;
    public final AppCompatTextView endView;
    /** Peer layout/button.  */
    public final RelativeLayout endLayout;

    /**
     * The time dialog's title, set in showDatePicker and read later by showTimePicker, because the
     * time dialog opens from onDateSet without knowing which side was tapped.
     */
    public String pickerTitle;

    /**
     * Shared scratch value for one pick: showDatePicker seeds it from the chosen date, both
     * listener callbacks overwrite its fields, and the apply action reads the result, so a second
     * pick started before the first ends reseeds it.
     */
    public final Calendar calendar = Calendar.getInstance();

    public final Function0<Unit> startPickerAction;
    public final Function0<Unit> endPickerAction;
    /**
     * Builds the range from the startDate and endDate fields at call time, so updateDate gets the
     * values it has just assigned.
     */
    public final Function0<TimeRangeUtils> valueGetter =
            () -> TimeRangeUtils.box(TimeRangeUtils.create(this.startDate, this.endDate));

    /**
     * The current range; both dates start at construction time and are replaced by updateDate or
     * setRangeValue.
     */
    public Date startDate = new Date();
    public Date endDate = new Date();

    public Function0<? extends FragmentManager> fragmentManagerGetter;
    /**
     * Apply action for the side being picked; showDatePicker sets it and it is cleared after it
     * runs, while a dismissed dialog leaves it in place until the next showDatePicker replaces it.
     */
    public Function0<Unit> pendingCallback;
    public final PickerListener pickerListener;

    /**
     * Defaults to TimeRangeConverter.INSTANCE, which throws for any content type other than TIME.
     */
    public Function2<ContentType, VirtualMeeting, TimeRangeUtils> inputOutputConverter = TimeRangeConverter.INSTANCE;

    /**
     * Starts false, so onClick ignores taps until setAllowModify(true) is called.
     */
    public boolean allowModify;

    public EditCellDateTime(Context context) {
        this(context, null);
    }

    public EditCellDateTime(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditCellDateTime(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.VirtualMeetingTheme_Detail_Cell);
    }

    public EditCellDateTime(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        View.inflate(getContext(), R.layout.view_timecell_meetingtime, this);

        this.meetingTimeView = findViewById(R.id.tvMeetingTime);
        this.startView = findViewById(R.id.tvStart);
        this.startLayout = findViewById(R.id.rlStart);
        this.endView = findViewById(R.id.tvEnd);
        this.endLayout = findViewById(R.id.rlEnd);

        this.startLayout.setOnClickListener(this);
        this.endLayout.setOnClickListener(this);

        this.startPickerAction = () -> applyStartDate(this);
        this.endPickerAction = () -> applyEndDate(this);
        this.pickerListener = new PickerListener();
    }

    @Override
    public void setAllowModify(boolean value) {
        // onClick checks the flag again, so a row that still receives a click does nothing when
        // editing is off.
        this.allowModify = value;

        this.startLayout.setClickable(value);
        this.endLayout.setClickable(value);
    }

    //region inputOutputCellConverter property
    @SuppressWarnings("unchecked")
    public final Function0<FragmentManager> getFragmentManagerGetter() {
        return (Function0<FragmentManager>) this.fragmentManagerGetter;
    }

    public final void setFragmentManagerGetter(Function0<? extends FragmentManager> value) {
        this.fragmentManagerGetter = value;
    }

    @Override
    public Function2<ContentType, VirtualMeeting, TimeRangeUtils> getInputOutputCellConverter() {
        return this.inputOutputConverter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setInputOutputCellConverter(Function2<? super ContentType, ? super VirtualMeeting, ? extends TimeRangeUtils> value) {
        this.inputOutputConverter = (Function2<ContentType, VirtualMeeting, TimeRangeUtils>) value;
    }
    //endregion

    @Override
    public void setTitle(String text) {
        meetingTimeView.setText(text);
    }

    @Override
    public void applyValue(TimeRangeUtils value) {
        // Only refreshes the two labels; startDate and endDate are left unchanged, so the next
        // picker still starts from the stored range.
        displayRange(value.unbox());
    }

    @Override
    public void updateOutValue(TimeRangeUtils value, boolean doNotify) {
        // Stores the range in the date fields and forwards it through setRangeValue, with doNotify
        // passed on.
        setRangeValue(value.unbox(), doNotify);
    }

    /**
     * Listener for Time/Date picker fragment.
     */
    private final class PickerListener implements TimePickerDialog.OnTimeSetListener,
            DatePickerDialog.OnDateSetListener {

        @Override
        public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute, int second) {
            // Only the clock fields are set; the day chosen in onDateSet stays in the calendar.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);

            //  Trigger deferred action.
            if (pendingCallback != null) {
                pendingCallback.invoke();
            }

            // Cleared after the run, so a second onTimeSet with no new showDatePicker applies
            // nothing.
            pendingCallback = null;
        }

        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // Setting year, month and day leaves the hour, minute and second seeded from the
            // stored date, so the time dialog opens at the old clock time.
            calendar.set(year, monthOfYear, dayOfMonth);

            //  Follow up with time picker.
            showTimePickerAfterDate(EditCellDateTime.this);
        }
    }

    /**
     * @param value Time range value.
     */
    public void setRangeValue(Pair<? extends Date, ? extends Date> value, boolean doNotify) {
        // The base class gets the boxed range first; then the fields take the pair's start and
        // end, which updateDate has already assigned when it is the caller.
        super.updateOutValue(TimeRangeUtils.box(value), doNotify);

        this.startDate = TimeRangeUtils.getStart(value);
        this.endDate = TimeRangeUtils.getEnd(value);
    }

    /**
     * @param value Time range value.
     */
    public void displayRange(Pair<? extends Date, ? extends Date> value) {
        this.startView.setText(MeetingTimeFormatter.INSTANCE.format(TimeRangeUtils.getStart(value)));
        this.endView.setText(MeetingTimeFormatter.INSTANCE.format(TimeRangeUtils.getEnd(value)));
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped unless editing is allowed; after that, the tapped row's identity
        // selects start or end.
        if (!allowModify) {
            return;
        }
        if (Intrinsics.areEqual(v, startLayout)) {
            showDatePicker(true);
        } else if (Intrinsics.areEqual(v, endLayout)) {
            showDatePicker(false);
        }
    }

    private void updateDate(Date newValue, boolean isStart) {
        updateDate(newValue, isStart, true);
    }

    public final void updateDate(Date newValue, boolean isStart, boolean shouldNotify) {

        if (isStart) {
            // An equal date returns early, so neither a new range nor a notification is produced.
            if (Intrinsics.areEqual(startDate, newValue)) {
                //  No change.
                return;
            }

            //  If endTime becomes smaller than startTime, advance it.
            startDate = newValue;
            // Example: with start 10:00 and end 11:00, a new start of 12:30 gives an end of 13:30.
            // A new start of 10:30 leaves the end at 11:00, and an end equal to the start is kept
            // because the test is strictly less.
            if (endDate.getTime() < startDate.getTime()) {
                endDate = new Date(startDate.getTime() + TimeUnit.HOURS.toMillis(1));
            }
        } else {
            if (Intrinsics.areEqual(endDate, newValue)) {
                //  No change.
                return;
            }

            // A new end is stored as given, without a comparison against the start.
            endDate = newValue;
        }

        // valueGetter reads the fields just assigned, so converted holds the updated range.
        final TimeRangeUtils converted = this.valueGetter.invoke();

        setRangeValue(converted.unbox(), shouldNotify);
    }

    public final void showDatePicker(boolean isStart) {
        final Function0<? extends FragmentManager> getter = this.fragmentManagerGetter;
        // A FragmentManager getter must be set before any row is tapped; without one,
        // IllegalStateException is thrown.
        if (getter == null) {
            throw new IllegalStateException("Required value was null.");
        }
        final FragmentManager fragmentManager = getter.invoke();

        final DatePickerDialog datePickerDialog;
        final String dateTitle;
        if (isStart) {
            this.calendar.setTime(startDate);
            // The action is chosen here because the date and time callbacks do not know which side
            // was tapped.
            this.pendingCallback = this.startPickerAction;
            dateTitle = getContext().getString(START_DATE_TITLE);
            pickerTitle = getContext().getString(START_TIME_TITLE);
        } else {
            this.calendar.setTime(endDate);
            this.pendingCallback = this.endPickerAction;
            dateTitle = getContext().getString(STOP_DATE_TITLE);
            pickerTitle = getContext().getString(STOP_TIME_TITLE);
        }

        datePickerDialog = DatePickerDialog.newInstance(pickerListener, calendar);
        datePickerDialog.setVersion(DatePickerDialog.Version.VERSION_2);
        datePickerDialog.setTitle(dateTitle);
        datePickerDialog.show(fragmentManager, "frag_tag_date_picker");
    }

    public final void showTimePicker() {
        final Calendar c = this.calendar;
        final Function0<? extends FragmentManager> getter = this.fragmentManagerGetter;
        if (getter == null) {
            throw new IllegalStateException("Required value was null.");
        }
        final FragmentManager fragmentManager = getter.invoke();

        // The time dialog starts at the calendar's clock fields and uses the device's 24-hour
        // setting.
        final TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(pickerListener,
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND),
                DateFormat.is24HourFormat(getContext()));
        timePickerDialog.setVersion(TimePickerDialog.Version.VERSION_2);
        // pickerTitle is null only before the first showDatePicker; in that case no title is set.
        if (pickerTitle != null) {
            timePickerDialog.setTitle(pickerTitle);
        }
        timePickerDialog.show(fragmentManager, "frag_tag_time_picker");
    }

    private static Unit applyStartDate(EditCellDateTime cell) {
        // The calendar now holds the picked day and clock time; the two-argument updateDate passes
        // true, so the change notifies.
        final Date tempDate = cell.calendar.getTime();
        cell.updateDate(tempDate, true);

        cell.pendingCallback = null;
        return Unit.INSTANCE;
    }

    private static Unit applyEndDate(EditCellDateTime cell) {
        final Date tempDate = cell.calendar.getTime();
        cell.updateDate(tempDate, false);

        cell.pendingCallback = null;
        return Unit.INSTANCE;
    }

    private static void showTimePickerAfterDate(EditCellDateTime cell) {
        cell.showTimePicker();
    }

    public static final class Companion {
    }

    public static final Companion COMPANION = new Companion();
}
