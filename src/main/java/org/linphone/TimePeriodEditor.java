/*
 * Activity for creating or editing one time period: a name plus one slot that is once, daily,
 * weekly, monthly by date, monthly by weekday appearance or yearly. onCreate binds the widgets and
 * listeners, and the type spinner's listener shows the one section that matches the chosen type.
 * For an existing period, onResume calls loadPeriod to fill that section from
 * TimeSlotEditorFragment.selectedPeriod. save reads whichever section is visible, validates it,
 * builds a TimePeriod2 and then appends it to or replaces it in AppSession.state.timePeriods
 * before finishing. State is shared through static fields of TimeSlotEditorFragment (isNewPeriod,
 * selectedPeriod, selectedPeriodIndex) and through AppSession.state, whose mode must equal "2" for
 * saving or deleting to change the list.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import welsanor.com.root.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.linphone.ui.NumberPicker;

import unnamed.AppSession;
import unnamed.DailyTimeSlot;
import unnamed.DeviceUtils;
import unnamed.MonthlyTimeSlot;
import unnamed.OnceTimeSlot;
import unnamed.TimePeriod2;
import unnamed.TimeSlotEditorFragment;
import unnamed.WeeklyTimeSlot;
import unnamed.YearlyTimeSlot;

/**
 * onCreate fills the widget fields and loadPeriod reads them, while save looks most widgets up
 * again by id instead of using these fields.
 */
public class TimePeriodEditor extends Activity {

    /**
     * The type spinner's selection is the only thing that decides which section is visible, and
     * save relies on that visibility to choose the slot class it builds.
     */
    public Spinner timePeriodTypeSpinner;

    public TimePicker fromTimeWeekly;
    public TimePicker toTimeWeekly;

    public TimePicker fromTimeYearly;
    public TimePicker toTimeYearly;

    public TimePicker fromTimeOnce;
    public TimePicker toTimeOnce;

    /**
     * The daily pickers are bound to the ids fromTime and toTime, the same ids save reads in its
     * daily branch.
     */
    public TimePicker fromTimeDaily;
    public TimePicker toTimeDaily;
    //Monthly by date
    public TimePicker fromTimeMonthly;
    public TimePicker toTimeMonthly;
    /**
     * onCreate binds this pair to the same views as fromTimeMonthly and toTimeMonthly. loadPeriod
     * and the all-day listener work through this pair, save reads the other pair, and both pairs
     * point at one set of pickers.
     */
    public TimePicker fromTimeMonthlyByDate;
    public TimePicker toTimeMonthlyByDate;
    //Monthly by appearance
    public TimePicker fromTimeMonthlyAppearance;
    public TimePicker toTimeMonthlyAppearance;

    /**
     * Checking an all-day box hides that type's time rows and sets its pickers to 00:00 and 23:59.
     * loadPeriod checks the box again when a stored slot carries exactly those times.
     */
    public CheckBox allDayOnce;
    public CheckBox allDayYearly;
    public CheckBox allDayWeekly;
    public CheckBox allDayMonthly;
    public CheckBox allDayByAppearance;
    public CheckBox allDayDaily;

    /**
     * Holds the period name. onCreate writes the add or edit label, loadPeriod overwrites it with
     * the stored name, and save reads its text to reject blank names.
     */
    public TextView windowHeading;
    /**
     * Refers to the same view as discardButton. loadPeriod hides it outside mode "2".
     */
    public TextView discardChangesView;
    /**
     * Refers to the same view as deleteButton. Its click listener is set after deleteButton's, so
     * it is the listener that stays attached.
     */
    public TextView deleteLabel;
    /**
     * Yearly pickers hold 1-based month and day numbers, and the month pickers' listeners narrow
     * the day range to 28, 30 or 31.
     */
    public NumberPicker fromDayPicker;
    public NumberPicker fromMonthPicker;
    public NumberPicker toDayPicker;
    public NumberPicker toMonthPicker;

    public DatePicker fromDateOnce;
    public DatePicker toDateOnce;

    /**
     * Both monthly-by-date spinners share one adapter. save treats a selected position of 0 as no
     * choice and stores the positions themselves as the start and end days.
     */
    public Spinner monthFromDateSpinner;
    public Spinner monthToDateSpinner;

    /**
     * Position 0 of the appearance spinner is a blank entry and positions 1 to 5 mean first to
     * fifth. save rejects 0 and stores the position as the last element of MonthlyTimeSlot.days.
     */
    public Spinner monthAppearanceSpinner;

    public TextView deleteButton;
    public TextView discardButton;
    public TextView saveButton;

    /**
     * Loaded from an asset in onCreate, then used by applyTypeface and by the getView and
     * getDropDownView overrides of all three spinner adapters.
     */
    public Typeface typeface;

    /**
     * Walks the view tree depth first. TextView children, including subclasses such as CheckBox,
     * get the typeface, and any other ViewGroup is searched recursively.
     */
    public void applyTypeface(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView)
                ((TextView) child).setTypeface(typeface);
            else if (child instanceof ViewGroup)
                this.applyTypeface((ViewGroup) child);
        }
    }

    /**
     * Builds a TimePeriod2 from the visible section and stores it. A failed check shows one OK
     * dialog and returns, leaving the list unchanged and the activity open. showSaveConfirm
     * matters only when an existing period has changed: true, passed by the back key, asks Yes, No
     * or Cancel, and false, passed by the save button, replaces the period directly.
     */
    public final void save(boolean showSaveConfirm) {
        TimePeriod2 p2 = new TimePeriod2();

        // The heading text doubles as the period name. For a new period it starts as the
        // add-period label set in onCreate.
        TextView windowName = (TextView) findViewById(R.id.windowHeading);

        // The text is trimmed only for this test, so a name made only of spaces is rejected, while
        // the untrimmed text is what gets stored below.
        if (windowName.getText().toString().trim().length() < 1) {
            new AlertDialog.Builder(TimePeriodEditor.this).setTitle(getString(R.string.enter_a_valid_timeperiod_name)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            p2.name = windowName.getText().toString();

            // The spinner listener keeps at most one section visible, so these branches are tested
            // in order and the first visible one decides the slot class. If none is visible, the
            // final else rejects the type.
            if (findViewById(R.id.once).getVisibility() == View.VISIBLE) {
                OnceTimeSlot ots = new OnceTimeSlot();
                DatePicker fromDateOnce = (DatePicker) findViewById(R.id.fromDateOnce);
                DatePicker toDateOnce = (DatePicker) findViewById(R.id.toDateOnce);
                TimePicker fromTimeOnce = (TimePicker) findViewById(R.id.fromTimeOnce);
                TimePicker toTimeOnce = (TimePicker) findViewById(R.id.toTimeOnce);

                // Only hour and minute are set on these Time objects, so the same-date comparison
                // below rests on those two fields. For example, 10:00 to 10:00 on one date is
                // rejected.
                Time fromTimeOnceObject = new Time();
                fromTimeOnceObject.hour = fromTimeOnce.getCurrentHour();
                fromTimeOnceObject.minute = fromTimeOnce.getCurrentMinute();

                Time toTimeOnceObject = new Time();
                toTimeOnceObject.hour = toTimeOnce.getCurrentHour();
                toTimeOnceObject.minute = toTimeOnce.getCurrentMinute();

                // DatePicker gives the full year and a 0-based month, and this Date constructor
                // takes the year minus 1900 and the same 0-based month. Both dates fall at
                // midnight, so compareTo compares whole days.
                Date fromDate = new Date(fromDateOnce.getYear() - 1900, fromDateOnce.getMonth(), fromDateOnce.getDayOfMonth());
                Date toDate = new Date(toDateOnce.getYear() - 1900, toDateOnce.getMonth(), toDateOnce.getDayOfMonth());

                // Today is cut to midnight in the same way, so a start date equal to today passes
                // even when the chosen start time has already gone by.
                Calendar now = Calendar.getInstance();
                Date today = new Date(now.get(Calendar.YEAR) - 1900, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

                // The checks run in this order. Each shows one dialog and returns without saving:
                // a start date before today, then a start date after the end date, then,
                // on the same date, a start time that is not strictly before the end time.
                if (fromDate.compareTo(today) < 0) {
                    new AlertDialog.Builder(TimePeriodEditor.this).setTitle(getString(R.string.select_a_valid_start_date)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
                    return;
                }

                if (fromDate.compareTo(toDate) > 0) {

                    new AlertDialog.Builder(TimePeriodEditor.this).setTitle(getString(R.string.select_start_date_less_than_end_date)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
                    return;

                } else if (fromDate.compareTo(toDate) == 0 && Time.compare(fromTimeOnceObject, toTimeOnceObject) >= 0) {
                    // This message uses the custom alert_dialog_layout. Its text is set after
                    // show() through the inflated view, which is the view the dialog displays.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    View vg = getLayoutInflater().inflate(R.layout.alert_dialog_layout, null);
                    alertDialog.setView(vg);
                    alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    TextView tvDialogMessage = (TextView) vg.findViewById(R.id.tvAlertDialogMessage);
                    tvDialogMessage.setText(R.string.select_start_time_less_than_end_time);

                    return;

                } //We have passed all verifications; now we can record this time window


                // Dates are stored as year-month-day with the month turned 1-based and both parts
                // zero-padded. For example, month index 2 and day 7 end in "-03-07". loadPeriod
                // splits on the dashes and subtracts 1 from the month again.
                String fromMonth = "" + (fromDateOnce.getMonth() + 1);
                if (fromMonth.length() < 2) fromMonth = "0" + fromMonth;
                String fromDay = "" + fromDateOnce.getDayOfMonth();
                if (fromDay.length() < 2) fromDay = "0" + fromDay;
                ots.fromDate = fromDateOnce.getYear() + "-" + fromMonth + "-" + fromDay;

                String toMonth = "" + (toDateOnce.getMonth() + 1);
                if (toMonth.length() < 2) toMonth = "0" + toMonth;
                String toDay = "" + toDateOnce.getDayOfMonth();
                if (toDay.length() < 2) toDay = "0" + toDay;
                ots.toDate = toDateOnce.getYear() + "-" + toMonth + "-" + toDay;
                // Times are stored as HH:mm with both parts zero-padded, so hour 9 and minute 5
                // become "09:05". Hours come from 0 to 23.
                String fromHourString = "" + fromTimeOnceObject.hour;
                if (fromHourString.length() < 2) fromHourString = "0" + fromHourString;
                String fromMinuteString = "" + fromTimeOnceObject.minute;
                if (fromMinuteString.length() < 2) fromMinuteString = "0" + fromMinuteString;
                ots.fromTime = fromHourString + ":" + fromMinuteString;

                String toHourString = "" + toTimeOnceObject.hour;
                if (toHourString.length() < 2) toHourString = "0" + toHourString;
                String toMinuteString = "" + toTimeOnceObject.minute;
                if (toMinuteString.length() < 2) toMinuteString = "0" + toMinuteString;
                ots.toTime = toHourString + ":" + toMinuteString;

                p2.timeSlot = ots;


            } else if (findViewById(R.id.daily).getVisibility() == View.VISIBLE) //Daily-effecive time window
            {
                // Daily slots get no time-order check, so a start after the end, such as 22:00 to
                // 06:00, is stored as entered.
                TimePicker fromTimeDaily = (TimePicker) findViewById(R.id.fromTime);
                TimePicker toTimeDaily = (TimePicker) findViewById(R.id.toTime);
                DailyTimeSlot dts = new DailyTimeSlot();

                String fromHourString = "" + fromTimeDaily.getCurrentHour();
                if (fromHourString.length() < 2) fromHourString = "0" + fromHourString;
                String fromMinuteString = "" + fromTimeDaily.getCurrentMinute();
                if (fromMinuteString.length() < 2) fromMinuteString = "0" + fromMinuteString;
                dts.fromTime = fromHourString + ":" + fromMinuteString;

                String toHourString = "" + toTimeDaily.getCurrentHour();
                if (toHourString.length() < 2) toHourString = "0" + toHourString;
                String toMinuteString = "" + toTimeDaily.getCurrentMinute();
                if (toMinuteString.length() < 2) toMinuteString = "0" + toMinuteString;
                dts.toTime = toHourString + ":" + toMinuteString;


                p2.timeSlot = dts;
            } else if (findViewById(R.id.weekly).getVisibility() == View.VISIBLE) {
                WeeklyTimeSlot wts = new WeeklyTimeSlot();

                CheckBox sundayCheck = (CheckBox) findViewById(R.id.weeklySunday);
                CheckBox mondayCheck = (CheckBox) findViewById(R.id.weeklyMonday);
                CheckBox tuesdayCheck = (CheckBox) findViewById(R.id.weeklyTuesday);
                CheckBox wednesdayCheck = (CheckBox) findViewById(R.id.weeklyWednesday);
                CheckBox thursdayCheck = (CheckBox) findViewById(R.id.weeklyThursday);
                CheckBox fridayCheck = (CheckBox) findViewById(R.id.weeklyFriday);
                CheckBox saturdayCheck = (CheckBox) findViewById(R.id.weeklySaturday);

                // Checked boxes map to 0 for Sunday through 6 for Saturday and are collected in
                // week order. loadPeriod uses the same numbers to check the boxes again.
                ArrayList<Integer> slots = new ArrayList<Integer>();

                if (sundayCheck.isChecked()) {
                    slots.add(0);
                }
                if (mondayCheck.isChecked()) {
                    slots.add(1);
                }
                if (tuesdayCheck.isChecked()) {
                    slots.add(2);
                }
                if (wednesdayCheck.isChecked()) {
                    slots.add(3);
                }
                if (thursdayCheck.isChecked()) {
                    slots.add(4);
                }
                if (fridayCheck.isChecked()) {
                    slots.add(5);
                }
                if (saturdayCheck.isChecked()) {
                    slots.add(6);
                }

                // At least one weekday is required. An empty list shows a dialog and stores
                // nothing.
                if (slots.size() < 1) {
                    new AlertDialog.Builder(TimePeriodEditor.this).setTitle(getString(R.string.timeslot_atleast_one_weekday)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
                    return;
                }

                // The list is copied into a plain int array, so Monday and Friday checked give
                // days {1, 5}.
                wts.days = new int[slots.size()];

                for (int i = 0; i < slots.size(); i++) {
                    wts.days[i] = slots.get(i);
                }

                TimePicker fromTimeWeekly = (TimePicker) findViewById(R.id.fromTimeWeekly);
                TimePicker toTimeWeekly = (TimePicker) findViewById(R.id.toTimeWeekly);

                String fromHourString = "" + fromTimeWeekly.getCurrentHour();
                if (fromHourString.length() < 2) fromHourString = "0" + fromHourString;
                String fromMinuteString = "" + fromTimeWeekly.getCurrentMinute();
                if (fromMinuteString.length() < 2) fromMinuteString = "0" + fromMinuteString;
                wts.fromTime = fromHourString + ":" + fromMinuteString;

                String toHourString = "" + toTimeWeekly.getCurrentHour();
                if (toHourString.length() < 2) toHourString = "0" + toHourString;
                String toMinuteString = "" + toTimeWeekly.getCurrentMinute();
                if (toMinuteString.length() < 2) toMinuteString = "0" + toMinuteString;
                wts.toTime = toHourString + ":" + toMinuteString;

                p2.timeSlot = wts;
            } else if (findViewById(R.id.monthly).getVisibility() == View.VISIBLE) {

                MonthlyTimeSlot mts = new MonthlyTimeSlot();

                int monthlyType; //1:by calendar day e.g: all times 13,2,6 of each month; 2:by weekday of appearance e.g: all 2nd Tuesdays
                // The by-date and by-appearance subsections are shown by spinner positions 4 and
                // 5. Their visibility is what sets type to 1 or 2 here.
                if (findViewById(R.id.monthByDate).getVisibility() == View.VISIBLE) {
                    monthlyType = 1;
                } else if (findViewById(R.id.monthByAppearance).getVisibility() == View.VISIBLE) {
                    monthlyType = 2;
                } else {
                    new AlertDialog.Builder(TimePeriodEditor.this).setTitle(getString(R.string.select_a_valid_appearance_type)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
                    return;
                }
                mts.type = monthlyType;

                if (monthlyType == 1) {
                    final Spinner monthfromDate = (Spinner) findViewById(R.id.monthfromDate);
                    Spinner monthToDate = (Spinner) findViewById(R.id.monthToDate);

                    mts.days = new int[2]; //For storing start and stop days of monthly by date time slots

                    // The start spinner is checked before the end spinner, so only one dialog
                    // appears. No order between the two days is enforced, so positions 25 and 5
                    // are stored as {25, 5}.
                    if (monthfromDate.getSelectedItemPosition() == 0) {
                        new AlertDialog.Builder(TimePeriodEditor.this).setTitle(getString(R.string.select_a_valid_start_date)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                        return;
                    } else if (monthToDate.getSelectedItemPosition() == 0) {
                        new AlertDialog.Builder(TimePeriodEditor.this).setTitle(getString(R.string.select_a_valid_end_date)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                        return;
                    }

                    mts.days[0] = monthfromDate.getSelectedItemPosition();
                    mts.days[1] = monthToDate.getSelectedItemPosition();


                    // These are the same pickers that loadPeriod fills through
                    // fromTimeMonthlyByDate and toTimeMonthlyByDate.
                    TimePicker fromTimeMonthly = (TimePicker) findViewById(R.id.fromTimeMonthly);
                    TimePicker toTimeMonthly = (TimePicker) findViewById(R.id.toTimeMonthly);

                    String fromHourString = "" + fromTimeMonthly.getCurrentHour();
                    if (fromHourString.length() < 2) fromHourString = "0" + fromHourString;
                    String fromMinuteString = "" + fromTimeMonthly.getCurrentMinute();
                    if (fromMinuteString.length() < 2) fromMinuteString = "0" + fromMinuteString;
                    mts.fromTime = fromHourString + ":" + fromMinuteString;

                    String toHourString = "" + toTimeMonthly.getCurrentHour();
                    if (toHourString.length() < 2) toHourString = "0" + toHourString;
                    String toMinuteString = "" + toTimeMonthly.getCurrentMinute();
                    if (toMinuteString.length() < 2) toMinuteString = "0" + toMinuteString;
                    mts.toTime = toHourString + ":" + toMinuteString;
                } else {

                    CheckBox sundayCheck = (CheckBox) findViewById(R.id.monthlySunday);
                    CheckBox mondayCheck = (CheckBox) findViewById(R.id.monthlyMonday);
                    CheckBox tuesdayCheck = (CheckBox) findViewById(R.id.monthlyTuesday);
                    CheckBox wednesdayCheck = (CheckBox) findViewById(R.id.monthlyWednesday);
                    CheckBox thursdayCheck = (CheckBox) findViewById(R.id.monthlyThursday);
                    CheckBox fridayCheck = (CheckBox) findViewById(R.id.monthlyFriday);
                    CheckBox saturdayCheck = (CheckBox) findViewById(R.id.monthlySaturday);

                    Spinner monthAppearanceSpinner = (Spinner) findViewById(R.id.monthAppearanceType);

                    // Only the appearance position is required here. Unlike the weekly branch,
                    // zero checked weekdays are accepted, and days then holds just the appearance
                    // position.
                    if (monthAppearanceSpinner.getSelectedItemPosition() == 0) {
                        new AlertDialog.Builder(TimePeriodEditor.this).setTitle(getString(R.string.select_a_valid_appearance_type)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                        return;
                    }

                    // Uses the same weekday numbers as the weekly branch, 0 for Sunday through 6
                    // for Saturday.
                    ArrayList<Integer> slots = new ArrayList<Integer>();

                    if (sundayCheck.isChecked()) {
                        slots.add(0);
                    }
                    if (mondayCheck.isChecked()) {
                        slots.add(1);
                    }
                    if (tuesdayCheck.isChecked()) {
                        slots.add(2);
                    }
                    if (wednesdayCheck.isChecked()) {
                        slots.add(3);
                    }
                    if (thursdayCheck.isChecked()) {
                        slots.add(4);
                    }
                    if (fridayCheck.isChecked()) {
                        slots.add(5);
                    }
                    if (saturdayCheck.isChecked()) {
                        slots.add(6);
                    }

                    // The array gets one extra element for the appearance position. For example,
                    // Tuesday checked with the third appearance (position 3) gives {2, 3}, and
                    // loadPeriod reads the last element back as the spinner position.
                    mts.days = new int[slots.size() + 1];
                    for (int i = 0; i < slots.size(); i++) {
                        mts.days[i] = slots.get(i);
                    }
                    mts.days[slots.size()] = monthAppearanceSpinner.getSelectedItemPosition();

                    TimePicker fromTimeMonthly = (TimePicker) findViewById(R.id.fromTimeMonthlyAppearence);
                    TimePicker toTimeMonthly = (TimePicker) findViewById(R.id.toTimeMonthlyAppearence);

                    String fromHourString = "" + fromTimeMonthly.getCurrentHour();
                    if (fromHourString.length() < 2) fromHourString = "0" + fromHourString;
                    String fromMinuteString = "" + fromTimeMonthly.getCurrentMinute();
                    if (fromMinuteString.length() < 2) fromMinuteString = "0" + fromMinuteString;
                    mts.fromTime = fromHourString + ":" + fromMinuteString;

                    String toHourString = "" + toTimeMonthly.getCurrentHour();
                    if (toHourString.length() < 2) toHourString = "0" + toHourString;
                    String toMinuteString = "" + toTimeMonthly.getCurrentMinute();
                    if (toMinuteString.length() < 2) toMinuteString = "0" + toMinuteString;
                    mts.toTime = toHourString + ":" + toMinuteString;
                }

                p2.timeSlot = mts;
            } else if (findViewById(R.id.yearly).getVisibility() == View.VISIBLE) {
                // Yearly dates are stored as month-day with no year and no zero padding, so month
                // 3 and day 7 become "3-7". loadPeriod splits on the dash with the month first.
                YearlyTimeSlot yts = new YearlyTimeSlot();

                NumberPicker fromMonth = (NumberPicker) findViewById(R.id.fromMonthYearly);
                yts.fromDate = "" + fromMonth.getCurrent();
                NumberPicker fromDateOfMonth = (NumberPicker) findViewById(R.id.fromDateOfMonthYearly);
                yts.fromDate += "-" + fromDateOfMonth.getCurrent();
                NumberPicker toMonth = (NumberPicker) findViewById(R.id.toMonthYearly);
                yts.toDate = "" + toMonth.getCurrent();
                NumberPicker toDateOfMonth = (NumberPicker) findViewById(R.id.toDateOfMonthYearly);
                yts.toDate += "-" + toDateOfMonth.getCurrent();

                // The yearly times use the same HH:mm zero-padded form as the other slot types,
                // with no check that the start comes before the end.
                TimePicker fromTimeYearly = (TimePicker) findViewById(R.id.fromTimeYearly);
                TimePicker toTimeYearly = (TimePicker) findViewById(R.id.toTimeYearly);

                String fromHourString = "" + fromTimeYearly.getCurrentHour();
                if (fromHourString.length() < 2) fromHourString = "0" + fromHourString;
                String fromMinuteString = "" + fromTimeYearly.getCurrentMinute();
                if (fromMinuteString.length() < 2) fromMinuteString = "0" + fromMinuteString;
                yts.fromTime = fromHourString + ":" + fromMinuteString;

                String toHourString = "" + toTimeYearly.getCurrentHour();
                if (toHourString.length() < 2) toHourString = "0" + toHourString;
                String toMinuteString = "" + toTimeYearly.getCurrentMinute();
                if (toMinuteString.length() < 2) toMinuteString = "0" + toMinuteString;
                yts.toTime = toHourString + ":" + toMinuteString;

                p2.timeSlot = yts;
            } else {
                // Reached when the spinner is on position 0, which leaves every section hidden.
                new AlertDialog.Builder(TimePeriodEditor.this).setTitle(getString(R.string.enter_a_valid_timeperiod_type)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
                return;
            }


            if (!TimeSlotEditorFragment.isNewPeriod) //This is existing timeslot which is being edited
            {
                if (p2.isSameAs(TimeSlotEditorFragment.selectedPeriod)) //no need to make any changes
                {
                    finish();
                } else if (showSaveConfirm) {
                    // Shown only when save was called with showSaveConfirm true. Yes replaces the
                    // stored period, No drops the edits and closes, and Cancel dismisses the
                    // dialog and keeps the editor open.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(getString(R.string.save_confirm));

                    alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // indexOf finds the old period with equals, and set puts the new one
                            // at that same index, so the list keeps its order.
                            int currentPeriodIndex = AppSession.state.timePeriods.indexOf(TimeSlotEditorFragment.selectedPeriod);
                            AppSession.state.timePeriods.set(currentPeriodIndex, p2);
                            finish();
                        }
                    });

                    alertDialog.setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.show();
                } else {
                    // The same replacement, without a dialog, taken when the save button called
                    // save(false).
                    int currentPeriodIndex = AppSession.state.timePeriods.indexOf(TimeSlotEditorFragment.selectedPeriod);
                    AppSession.state.timePeriods.set(currentPeriodIndex, p2);
                    finish();
                }
            } else //This is new time slot
            {
                // New periods are appended to the end of the list.
                AppSession.state.timePeriods.add(p2);
                finish();
            }
        }
    }

    /**
     * Removes by index using TimeSlotEditorFragment.selectedPeriodIndex, and only when mode is
     * "2". Any Throwable from the removal, such as an index out of range, is caught and dropped,
     * and the caller finishes the activity anyway.
     */
    public final void removeCurrentPeriod() {
        if (AppSession.state.mode.equalsIgnoreCase("2")) {
            try {
                AppSession.state.timePeriods.remove(TimeSlotEditorFragment.selectedPeriodIndex);
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Copies TimeSlotEditorFragment.selectedPeriod into the widgets: the name into the heading,
     * the slot class into a spinner position, and the stored strings into pickers and checkboxes.
     * Outside mode "2" it also disables the controls it fills, so the screen becomes read-only.
     * onResume calls it on every resume of an existing period, so the widgets are reset to the
     * stored values each time.
     */
    public void loadPeriod() {
        windowHeading.setText(TimeSlotEditorFragment.selectedPeriod.name);

        // Fields stay editable only in mode "2"
        if (AppSession.state.mode.compareTo("2") != 0) {
            timePeriodTypeSpinner.setEnabled(false);
            windowHeading.setEnabled(false);
        }

        // The slot classes are tested in this order. A class matched by no branch falls through to
        // position 0, which hides every section.
        if (TimeSlotEditorFragment.selectedPeriod.timeSlot instanceof OnceTimeSlot) //Once-effective slot
        {
            // Setting the position triggers the spinner listener from onCreate, which shows the
            // once section.
            timePeriodTypeSpinner.setSelection(1);
            OnceTimeSlot ots = (OnceTimeSlot) TimeSlotEditorFragment.selectedPeriod.timeSlot;
            // Splits year-month-day first at the first dash and then at the next one. For example,
            // "-03-07" at the end gives month 3 and day 7, and updateDate gets month 2 because
            // DatePicker months are 0-based.
            String fromDateOnceString = ots.fromDate;
            int year = Integer.parseInt(fromDateOnceString.substring(0, fromDateOnceString.indexOf("-")));
            String temporary = fromDateOnceString.substring(fromDateOnceString.indexOf("-") + 1);
            int month = Integer.parseInt(temporary.substring(0, temporary.indexOf("-")));
            int day = Integer.parseInt(temporary.substring(temporary.indexOf("-") + 1));
            fromDateOnce.updateDate(year, month - 1, day);

            String toDateOnceString = ots.toDate;
            year = Integer.parseInt(toDateOnceString.substring(0, toDateOnceString.indexOf("-")));
            temporary = toDateOnceString.substring(toDateOnceString.indexOf("-") + 1);
            month = Integer.parseInt(temporary.substring(0, temporary.indexOf("-")));
            day = Integer.parseInt(temporary.substring(temporary.indexOf("-") + 1));
            toDateOnce.updateDate(year, month - 1, day);

            // Times are trimmed and split on the colon, so "09:05" gives hour 9 and minute 5.
            String[] times = ((OnceTimeSlot) TimeSlotEditorFragment.selectedPeriod.timeSlot).fromTime.trim().split(":");
            int hour = Integer.parseInt(times[0]);
            int minute = Integer.parseInt(times[1]);
            fromTimeOnce.setCurrentHour(hour);
            fromTimeOnce.setCurrentMinute(minute);
            times = ((OnceTimeSlot) TimeSlotEditorFragment.selectedPeriod.timeSlot).toTime.trim().split(":");
            hour = Integer.parseInt(times[0]);
            minute = Integer.parseInt(times[1]);
            toTimeOnce.setCurrentHour(hour);
            toTimeOnce.setCurrentMinute(minute);

            // Uses startsWith, so stored times that begin with 00:00 and 23:59 count as all day.
            // Checking the box also hides the time rows through its listener.
            if (ots.fromTime.startsWith("00:00") && ots.toTime.startsWith("23:59")) {
                allDayOnce.setChecked(true);
            }

            // Outside mode "2" every once-section control is disabled, leaving the values visible
            // but fixed.
            if (AppSession.state.mode.compareTo("2") != 0) {
                fromDateOnce.setEnabled(false);
                toDateOnce.setEnabled(false);
                fromTimeOnce.setEnabled(false);
                toTimeOnce.setEnabled(false);
                allDayOnce.setEnabled(false);
            }

        } else if (TimeSlotEditorFragment.selectedPeriod.timeSlot instanceof YearlyTimeSlot) //Yearly-effective slot
        {
            // Position 6 shows the yearly section.
            timePeriodTypeSpinner.setSelection(6);
            YearlyTimeSlot yts = (YearlyTimeSlot) TimeSlotEditorFragment.selectedPeriod.timeSlot;

            // Parses month-day at the single dash, so "3-7" gives month 3 and day 7.
            String fromYearlyString = yts.fromDate;
            int month = Integer.parseInt(fromYearlyString.substring(0, fromYearlyString.indexOf("-")));
            int day = Integer.parseInt(fromYearlyString.substring(fromYearlyString.indexOf("-") + 1));

            fromDayPicker.setCurrent(day);
            fromMonthPicker.setCurrent(month);

            String toYearlyString = yts.toDate;
            month = Integer.parseInt(toYearlyString.substring(0, toYearlyString.indexOf("-")));
            day = Integer.parseInt(toYearlyString.substring(toYearlyString.indexOf("-") + 1));

            // The day is set before the range is narrowed. February limits the end day to 28, and
            // April, June, September and November limit it to 30, while other months keep the
            // range set in onCreate. Only the end-day picker is narrowed here.
            toDayPicker.setCurrent(day);
            toMonthPicker.setCurrent(month);
            if (month == 2) {
                toDayPicker.setRange(1, 28);
            } else if (month == 4 || month == 6 || month == 9 || month == 11) {
                toDayPicker.setRange(1, 30);
            }

            // The hour is the text before the colon and the minute the text after it, so "23:59"
            // gives 23 and 59.
            String fromTimeYearly = yts.fromTime;
            int hour = Integer.parseInt(fromTimeYearly.substring(0, fromTimeYearly.indexOf(":")));
            int minute = Integer.parseInt(fromTimeYearly.substring(fromTimeYearly.indexOf(":") + 1));

            this.fromTimeYearly.setCurrentHour(hour);
            this.fromTimeYearly.setCurrentMinute(minute);

            String toTimeYearly = yts.toTime;
            hour = Integer.parseInt(toTimeYearly.substring(0, toTimeYearly.indexOf(":")));
            minute = Integer.parseInt(toTimeYearly.substring(toTimeYearly.indexOf(":") + 1));

            this.toTimeYearly.setCurrentHour(hour);
            this.toTimeYearly.setCurrentMinute(minute);

            // The yearly all-day test needs exact equality with "00:00" and "23:59".
            if (yts.fromTime.equals("00:00") && yts.toTime.equals("23:59")) {
                allDayYearly.setChecked(true);
            }


            // Outside mode "2" the month and day pickers, the time pickers and the all-day box are
            // all disabled.
            if (AppSession.state.mode.compareTo("2") != 0) {
                fromMonthPicker.setEnabled(false);
                fromDayPicker.setEnabled(false);
                toDayPicker.setEnabled(false);
                toMonthPicker.setEnabled(false);
                this.fromTimeYearly.setEnabled(false);
                this.toTimeYearly.setEnabled(false);
                allDayYearly.setEnabled(false);
            }
        } else if (TimeSlotEditorFragment.selectedPeriod.timeSlot instanceof MonthlyTimeSlot) //Monthly-effective time slot
        {
            // Position 4 is monthly by date. When type is not 1, it is replaced just below by
            // position 5, monthly by appearance.
            timePeriodTypeSpinner.setSelection(4);

            MonthlyTimeSlot mts = (MonthlyTimeSlot) TimeSlotEditorFragment.selectedPeriod.timeSlot;
            if (mts.type != 1) //monthly effective [by appearance]
            {
                timePeriodTypeSpinner.setSelection(5);

                // The last element of days is the appearance position, and the elements before it
                // are weekday numbers, matching how save builds the array.
                monthAppearanceSpinner.setSelection(mts.days[mts.days.length - 1]);
                // Numbers outside 0 to 6 match no checkbox and are skipped.
                for (int i = 0; i < mts.days.length - 1; i++) {
                    int appearance = mts.days[i];

                    CheckBox chk = null;

                    if (appearance == 0) {
                        chk = (CheckBox) findViewById(R.id.monthlySunday);
                    } else if (appearance == 1) {
                        chk = (CheckBox) findViewById(R.id.monthlyMonday);
                    } else if (appearance == 2) {
                        chk = (CheckBox) findViewById(R.id.monthlyTuesday);
                    } else if (appearance == 3) {
                        chk = (CheckBox) findViewById(R.id.monthlyWednesday);
                    } else if (appearance == 4) {
                        chk = (CheckBox) findViewById(R.id.monthlyThursday);
                    } else if (appearance == 5) {
                        chk = (CheckBox) findViewById(R.id.monthlyFriday);
                    } else if (appearance == 6) {
                        chk = (CheckBox) findViewById(R.id.monthlySaturday);
                    }


                    if (chk != null) {
                        chk.setChecked(true);
                    }
                }

                fromTimeMonthlyAppearance.setIs24HourView(true);
                int hour = Integer.parseInt(mts.fromTime.substring(0, mts.fromTime.indexOf(":")));
                int minute = Integer.parseInt(mts.fromTime.substring(mts.fromTime.indexOf(":") + 1));
                fromTimeMonthlyAppearance.setCurrentHour(hour);
                fromTimeMonthlyAppearance.setCurrentMinute(minute);

                toTimeMonthlyAppearance.setIs24HourView(true);
                hour = Integer.parseInt(mts.toTime.substring(0, mts.toTime.indexOf(":")));
                minute = Integer.parseInt(mts.toTime.substring(mts.toTime.indexOf(":") + 1));
                toTimeMonthlyAppearance.setCurrentHour(hour);
                toTimeMonthlyAppearance.setCurrentMinute(minute);

                // Exact 00:00 and 23:59 check the by-appearance all-day box, whose listener then
                // hides both time rows.
                if (mts.fromTime.equals("00:00") && mts.toTime.equals("23:59")) {
                    allDayByAppearance.setChecked(true);
                }

                // Outside mode "2" the seven weekday boxes, the appearance spinner, both pickers
                // and the all-day box are disabled.
                if (AppSession.state.mode.compareTo("2") != 0) {
                    ((CheckBox) findViewById(R.id.monthlySunday)).setEnabled(false);
                    ((CheckBox) findViewById(R.id.monthlyMonday)).setEnabled(false);
                    ((CheckBox) findViewById(R.id.monthlyTuesday)).setEnabled(false);
                    ((CheckBox) findViewById(R.id.monthlyWednesday)).setEnabled(false);
                    ((CheckBox) findViewById(R.id.monthlyThursday)).setEnabled(false);
                    ((CheckBox) findViewById(R.id.monthlyFriday)).setEnabled(false);
                    ((CheckBox) findViewById(R.id.monthlySaturday)).setEnabled(false);
                    monthAppearanceSpinner.setEnabled(false);
                    fromTimeMonthlyAppearance.setEnabled(false);
                    toTimeMonthlyAppearance.setEnabled(false);
                    allDayByAppearance.setEnabled(false);
                }
            } else {
                // days[0] and days[1] are spinner positions, restored directly as the selections.
                monthFromDateSpinner.setSelection(mts.days[0]);
                monthToDateSpinner.setSelection(mts.days[1]);

                // The start time is parsed around the colon, the same way as in the other
                // branches.
                String fromTimeMonthlyByDate = mts.fromTime;
                int hour = Integer.parseInt(fromTimeMonthlyByDate.substring(0, fromTimeMonthlyByDate.indexOf(":")));
                int minute = Integer.parseInt(fromTimeMonthlyByDate.substring(fromTimeMonthlyByDate.indexOf(":") + 1));

                this.fromTimeMonthlyByDate.setCurrentHour(hour);
                this.fromTimeMonthlyByDate.setCurrentMinute(minute);

                String toTimeMonthlyByDate = ((WeeklyTimeSlot) TimeSlotEditorFragment.selectedPeriod.timeSlot).toTime;
                hour = Integer.parseInt(toTimeMonthlyByDate.substring(0, toTimeMonthlyByDate.indexOf(":")));
                minute = Integer.parseInt(toTimeMonthlyByDate.substring(toTimeMonthlyByDate.indexOf(":") + 1));

                this.toTimeMonthlyByDate.setCurrentHour(hour);
                this.toTimeMonthlyByDate.setCurrentMinute(minute);

                // Exact 00:00 and 23:59 check the monthly all-day box, whose listener hides both
                // pickers.
                if (mts.fromTime.equals("00:00") && mts.toTime.equals("23:59")) {
                    allDayMonthly.setChecked(true);
                }

                if (AppSession.state.mode.compareTo("2") != 0) {
                    monthFromDateSpinner.setEnabled(false);
                    monthToDateSpinner.setEnabled(false);
                    this.fromTimeMonthlyByDate.setEnabled(false);
                    this.toTimeMonthlyByDate.setEnabled(false);
                    allDayMonthly.setEnabled(false);
                }
            }
        } else if (TimeSlotEditorFragment.selectedPeriod.timeSlot instanceof WeeklyTimeSlot) {
            // Position 3 shows the weekly section.
            timePeriodTypeSpinner.setSelection(3);

            WeeklyTimeSlot wts = (WeeklyTimeSlot) TimeSlotEditorFragment.selectedPeriod.timeSlot;
            // Each stored weekday number, 0 for Sunday through 6 for Saturday, checks the matching
            // weekly box. Numbers outside that range are skipped.
            for (int i = 0; i < wts.days.length; i++) {
                int appearance = wts.days[i];
                CheckBox chk = null;

                if (appearance == 0) {
                    chk = (CheckBox) findViewById(R.id.weeklySunday);
                } else if (appearance == 1) {
                    chk = (CheckBox) findViewById(R.id.weeklyMonday);
                } else if (appearance == 2) {
                    chk = (CheckBox) findViewById(R.id.weeklyTuesday);
                } else if (appearance == 3) {
                    chk = (CheckBox) findViewById(R.id.weeklyWednesday);
                } else if (appearance == 4) {
                    chk = (CheckBox) findViewById(R.id.weeklyThursday);
                } else if (appearance == 5) {
                    chk = (CheckBox) findViewById(R.id.weeklyFriday);
                } else if (appearance == 6) {
                    chk = (CheckBox) findViewById(R.id.weeklySaturday);
                }

                if (chk != null) {
                    chk.setChecked(true);
                }

                // The weekly start and end times are read from the slot and parsed around the
                // colon.
                String fromTimeWeekly = ((WeeklyTimeSlot) TimeSlotEditorFragment.selectedPeriod.timeSlot).fromTime;
                int hour = Integer.parseInt(fromTimeWeekly.substring(0, fromTimeWeekly.indexOf(":")));
                int fromMinute = Integer.parseInt(fromTimeWeekly.substring(fromTimeWeekly.indexOf(":") + 1));

                this.fromTimeWeekly.setIs24HourView(true);
                this.fromTimeWeekly.setCurrentHour(hour);
                this.fromTimeWeekly.setCurrentMinute(fromMinute);

                String toTimeWeekly = ((WeeklyTimeSlot) TimeSlotEditorFragment.selectedPeriod.timeSlot).toTime;

                hour = Integer.parseInt(toTimeWeekly.substring(0, toTimeWeekly.indexOf(":")));
                int toMinute = Integer.parseInt(toTimeWeekly.substring(toTimeWeekly.indexOf(":") + 1));

                this.toTimeWeekly.setIs24HourView(true);
                this.toTimeWeekly.setCurrentHour(hour);
                this.toTimeWeekly.setCurrentMinute(toMinute);

                // Exact 00:00 and 23:59 check the weekly all-day box.
                if (fromTimeWeekly.equalsIgnoreCase("00:00") && toTimeWeekly.equalsIgnoreCase("23:59")) {
                    allDayWeekly.setChecked(true);
                }

                // Outside mode "2" the weekday boxes, both pickers and the all-day box are
                // disabled.
                if (AppSession.state.mode.compareTo("2") != 0) {
                    ((CheckBox) findViewById(R.id.weeklySunday)).setEnabled(false);
                    ((CheckBox) findViewById(R.id.weeklyMonday)).setEnabled(false);
                    ((CheckBox) findViewById(R.id.weeklyTuesday)).setEnabled(false);
                    ((CheckBox) findViewById(R.id.weeklyWednesday)).setEnabled(false);
                    ((CheckBox) findViewById(R.id.weeklyThursday)).setEnabled(false);
                    ((CheckBox) findViewById(R.id.weeklyFriday)).setEnabled(false);
                    ((CheckBox) findViewById(R.id.weeklySaturday)).setEnabled(false);
                    monthAppearanceSpinner.setEnabled(false);
                    this.fromTimeWeekly.setEnabled(false);
                    this.toTimeWeekly.setEnabled(false);
                    allDayWeekly.setEnabled(false);
                }
            }
        } else if (TimeSlotEditorFragment.selectedPeriod.timeSlot instanceof DailyTimeSlot) {
            // Position 2 shows the daily section.
            timePeriodTypeSpinner.setSelection(2);
            String fromTimeDaily = ((DailyTimeSlot) TimeSlotEditorFragment.selectedPeriod.timeSlot).fromTime;

            int hour = Integer.parseInt(fromTimeDaily.substring(0, fromTimeDaily.indexOf(":")));
            int minute = Integer.parseInt(fromTimeDaily.substring(fromTimeDaily.indexOf(":") + 1));

            this.fromTimeDaily.setIs24HourView(true);
            this.fromTimeDaily.setCurrentHour(hour);
            this.fromTimeDaily.setCurrentMinute(minute);

            String toTimeDaily = ((DailyTimeSlot) TimeSlotEditorFragment.selectedPeriod.timeSlot).toTime;
            hour = Integer.parseInt(toTimeDaily.substring(0, toTimeDaily.indexOf(":")));
            minute = Integer.parseInt(toTimeDaily.substring(toTimeDaily.indexOf(":") + 1));

            this.toTimeDaily.setIs24HourView(true);
            this.toTimeDaily.setCurrentHour(hour);
            this.toTimeDaily.setCurrentMinute(minute);

            // Exact 00:00 and 23:59 check the daily all-day box, which hides both time rows.
            if (fromTimeDaily.equalsIgnoreCase("00:00") && toTimeDaily.equalsIgnoreCase("23:59")) {
                allDayDaily.setChecked(true);
            }

            if (AppSession.state.mode.compareTo("2") != 0) {
                this.fromTimeDaily.setEnabled(false);
                this.toTimeDaily.setEnabled(false);
                allDayDaily.setEnabled(false);
            }


        } else {
            // Unknown slot classes leave the spinner blank and all sections hidden.
            timePeriodTypeSpinner.setSelection(0);
        }

        // Outside mode "2", saving and deleting are disabled, the discard control is hidden and
        // the uneditable notice is shown. Mode "2" reverses all four, so a later resume in mode
        // "2" restores them.
        if (AppSession.state.mode.compareTo("2") != 0) {
            deleteLabel.setEnabled(false);
            saveButton.setEnabled(false);
            discardChangesView.setVisibility(View.GONE);

            findViewById(R.id.undeitableTimeSlot).setVisibility(View.VISIBLE);
        } else {
            deleteLabel.setEnabled(true);
            saveButton.setEnabled(true);
            discardChangesView.setVisibility(View.VISIBLE);
            findViewById(R.id.undeitableTimeSlot).setVisibility(View.GONE);
        }
    }

    /**
     * Binds widgets and listeners once. Filling in stored values waits until onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_period_editor);

        // Must be loaded before the adapters below render rows, because each of their overrides
        // sets it.
        typeface = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf");

        // When DeviceUtils.shouldLockOrientation returns true, devices with the isTablet resource
        // set get sensor landscape and all others get sensor portrait.
        if (DeviceUtils.shouldLockOrientation(this)) {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (isTablet) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        // In mode "2" this saves without the confirm dialog. In any other mode it only closes.
        saveButton = (TextView) findViewById(R.id.timeperiodSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSession.state.mode.equalsIgnoreCase("2")) {
                    save(false);
                } else {
                    finish();
                }
            }
        });

        // Closes without touching AppSession.state, so unsaved edits are lost.
        discardButton = (TextView) findViewById(R.id.timeperiodDiscardChanges);
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This listener is replaced further down, when deleteLabel, bound to the same id, gets its
        // own listener.
        deleteButton = (TextView) findViewById(R.id.timeperiodDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppSession.state.timePeriods.remove(TimeSlotEditorFragment.selectedPeriodIndex);
                } catch (Throwable t) {
                }
                finish();
            }
        });

        // Same id as discardButton, so both fields refer to one view.
        discardChangesView = (TextView) findViewById(R.id.timeperiodDiscardChanges);
        deleteLabel = (TextView) findViewById(R.id.timeperiodDelete);
        // This is the delete behaviour that stays attached: removeCurrentPeriod acts only in mode
        // "2", and the editor closes either way.
        deleteLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCurrentPeriod();
                finish();
            }
        });

        // These pickers are cached for loadPeriod, which fills them by field rather than by id.
        fromTimeWeekly = (TimePicker) findViewById(R.id.fromTimeWeekly);
        toTimeWeekly = (TimePicker) findViewById(R.id.toTimeWeekly);

        fromTimeYearly = (TimePicker) findViewById(R.id.fromTimeYearly);
        toTimeYearly = (TimePicker) findViewById(R.id.toTimeYearly);

        fromTimeOnce = (TimePicker) findViewById(R.id.fromTimeOnce);
        toTimeOnce = (TimePicker) findViewById(R.id.toTimeOnce);

        fromTimeDaily = (TimePicker) findViewById(R.id.fromTime);
        toTimeDaily = (TimePicker) findViewById(R.id.toTime);

        fromTimeMonthlyAppearance = (TimePicker) findViewById(R.id.fromTimeMonthlyAppearence);
        toTimeMonthlyAppearance = (TimePicker) findViewById(R.id.toTimeMonthlyAppearence);

        fromTimeMonthly = (TimePicker) findViewById(R.id.fromTimeMonthly);
        toTimeMonthly = (TimePicker) findViewById(R.id.toTimeMonthly);

        // Checked hides both daily time rows and sets 00:00 and 23:59, so save stores a whole day.
        // Unchecked shows the rows again but leaves the pickers at those values.
        allDayDaily = (CheckBox) findViewById(R.id.allDayDaily);
        allDayDaily.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    ((LinearLayout) findViewById(R.id.fromTimeDailyLayout)).setVisibility(View.GONE);
                    ((TimePicker) findViewById(R.id.fromTime)).setCurrentHour(0);
                    ((TimePicker) findViewById(R.id.fromTime)).setCurrentMinute(0);


                    ((LinearLayout) findViewById(R.id.toTimeDailyLayout)).setVisibility(View.GONE);
                    ((TimePicker) findViewById(R.id.toTime)).setCurrentHour(23);
                    ((TimePicker) findViewById(R.id.toTime)).setCurrentMinute(59);
                } else {
                    ((LinearLayout) findViewById(R.id.fromTimeDailyLayout)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.toTimeDailyLayout)).setVisibility(View.VISIBLE);
                }
            }
        });
        // All pickers use 24-hour view, so the displayed hours match the 0 to 23 values that save
        // writes.
        fromTimeWeekly.setIs24HourView(true);
        toTimeWeekly.setIs24HourView(true);

        fromTimeMonthly.setIs24HourView(true);
        toTimeMonthly.setIs24HourView(true);

        fromTimeMonthlyAppearance.setIs24HourView(true);
        toTimeMonthlyAppearance.setIs24HourView(true);

        fromTimeDaily.setIs24HourView(true);
        toTimeDaily.setIs24HourView(true);

        fromTimeYearly.setIs24HourView(true);
        toTimeYearly.setIs24HourView(true);

        fromTimeOnce.setIs24HourView(true);
        toTimeOnce.setIs24HourView(true);

        // Yearly pickers are cached for loadPeriod.
        fromDayPicker = (NumberPicker) findViewById(R.id.fromDateOfMonthYearly);
        fromMonthPicker = (NumberPicker) findViewById(R.id.fromMonthYearly);

        toDayPicker = (NumberPicker) findViewById(R.id.toDateOfMonthYearly);
        toMonthPicker = (NumberPicker) findViewById(R.id.toMonthYearly);

        // Twelve labels, where index 0 is January, shown for picker values 1 to 12.
        String[] monthsOfTheYear = new String[]{getString(R.string.january), getString(R.string.february), getString(R.string.march),
                getString(R.string.april), getString(R.string.may), getString(R.string.june), getString(R.string.july),
                getString(R.string.august), getString(R.string.september), getString(R.string.october), getString(R.string.november), getString(R.string.december)};

        // Both day pickers start with 31 values, labelled from the thirty_one_days array.
        fromDayPicker.setRange(1, 31, getResources().getStringArray(R.array.thirty_one_days));

        toDayPicker.setRange(1, 31, getResources().getStringArray(R.array.thirty_one_days));

        fromMonthPicker.setRange(1, 12, monthsOfTheYear);

        toMonthPicker.setRange(1, 12, monthsOfTheYear);

        // Changing the start month resets the start-day range: 28 for month 2, 30 for months 4, 6,
        // 9 and 11, and 31 for the rest. February always gets 28 here.
        fromMonthPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal == 2) {
                    fromDayPicker.setRange(1, 28, getResources().getStringArray(R.array.twenty_eight_days));
                } else if (newVal == 4 || newVal == 6 || newVal == 9 || newVal == 11) {
                    fromDayPicker.setRange(1, 30, getResources().getStringArray(R.array.thirty_days));
                } else {
                    fromDayPicker.setRange(1, 31, getResources().getStringArray(R.array.thirty_one_days));
                }
            }
        });

        // The end-month listener uses the same rule for the end-day picker, so the two ranges are
        // adjusted independently.
        toMonthPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal == 2) {
                    toDayPicker.setRange(1, 28, getResources().getStringArray(R.array.twenty_eight_days));
                } else if (newVal == 4 || newVal == 6 || newVal == 9 || newVal == 11) {
                    toDayPicker.setRange(1, 30, getResources().getStringArray(R.array.thirty_days));
                } else {
                    toDayPicker.setRange(1, 31, getResources().getStringArray(R.array.thirty_one_days));
                }
            }
        });

        // These fields point at the same pickers as fromTimeMonthly and toTimeMonthly.
        fromTimeMonthlyByDate = (TimePicker) findViewById(R.id.fromTimeMonthly);
        toTimeMonthlyByDate = (TimePicker) findViewById(R.id.toTimeMonthly);

        fromTimeMonthlyByDate.setIs24HourView(true);
        toTimeMonthlyByDate.setIs24HourView(true);

        // One adapter over thirty_one_days is shared by both monthly-by-date spinners, and save
        // rejects position 0 on either.
        String[] array = getResources().getStringArray(R.array.thirty_one_days);
        // Both overrides build the row through getView and set the shared typeface on it.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.date_style_selected, R.id.textView1, array) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView)
                    ((TextView) v).setTypeface(typeface);

                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView)
                    ((TextView) v).setTypeface(typeface);

                return v;
            }
        };

        adapter.setDropDownViewResource(R.layout.date_style);
        monthFromDateSpinner = (Spinner) findViewById(R.id.monthfromDate);
        monthFromDateSpinner.setAdapter(adapter);

        monthToDateSpinner = (Spinner) findViewById(R.id.monthToDate);
        monthToDateSpinner.setAdapter(adapter);

        windowHeading = (TextView) findViewById(R.id.windowHeading);
        // For a new period the heading shows the add label. For an existing one, loadPeriod later
        // replaces the edit label with the stored name.
        if (TimeSlotEditorFragment.isNewPeriod) {
            ((TextView) findViewById(R.id.windowHeading)).setText(getString(R.string.add_timeperiod));
        } else {
            ((TextView) findViewById(R.id.windowHeading)).setText(getString(R.string.edit_timeperiod));
        }


        // This order fixes the spinner positions used by the selection listener, by save's section
        // tests and by loadPeriod's setSelection calls: 0 blank, 1 once, 2 daily, 3 weekly, 4
        // monthly by date, 5 monthly by appearance, 6 yearly.
        final String[] timePeriods = new String[]{"", getString(R.string.once), getString(R.string.daily),
                getString(R.string.weekly), getString(R.string.monthly_by_date), getString(R.string.monthly_by_appearance),
                getString(R.string.yearly)};

        int simpleSpinner = R.layout.simple_spinner_item3;
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, simpleSpinner, timePeriods) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView)
                    ((TextView) v).setTypeface(typeface);

                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView)
                    ((TextView) v).setTypeface(typeface);

                return v;
            }
        };

        timePeriodTypeSpinner = (Spinner) findViewById(R.id.timeperiodType);
        timePeriodTypeSpinner.setAdapter(adapter1);
        // Shows the one section for positions 1 to 6 and hides all of them for 0. Positions 4 and
        // 5 share the monthly section and switch its two subsections. Hidden sections keep their
        // widget values, which save ignores because it reads only the visible section.
        timePeriodTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    findViewById(R.id.yearly).setVisibility(View.GONE);
                    findViewById(R.id.monthly).setVisibility(View.GONE);
                    findViewById(R.id.weekly).setVisibility(View.GONE);
                    findViewById(R.id.daily).setVisibility(View.GONE);
                    findViewById(R.id.once).setVisibility(View.GONE);
                } else if (position == 1) {
                    findViewById(R.id.yearly).setVisibility(View.GONE);
                    findViewById(R.id.monthly).setVisibility(View.GONE);
                    findViewById(R.id.weekly).setVisibility(View.GONE);
                    findViewById(R.id.daily).setVisibility(View.GONE);
                    findViewById(R.id.once).setVisibility(View.VISIBLE);
                } else if (position == 2) {
                    findViewById(R.id.yearly).setVisibility(View.GONE);
                    findViewById(R.id.monthly).setVisibility(View.GONE);
                    findViewById(R.id.weekly).setVisibility(View.GONE);
                    findViewById(R.id.daily).setVisibility(View.VISIBLE);
                    findViewById(R.id.once).setVisibility(View.GONE);
                } else if (position == 3) {
                    findViewById(R.id.yearly).setVisibility(View.GONE);
                    findViewById(R.id.monthly).setVisibility(View.GONE);
                    findViewById(R.id.weekly).setVisibility(View.VISIBLE);
                    findViewById(R.id.daily).setVisibility(View.GONE);
                    findViewById(R.id.once).setVisibility(View.GONE);
                } else if (position == 4) {
                    findViewById(R.id.yearly).setVisibility(View.GONE);
                    findViewById(R.id.monthly).setVisibility(View.VISIBLE);
                    findViewById(R.id.weekly).setVisibility(View.GONE);
                    findViewById(R.id.daily).setVisibility(View.GONE);
                    findViewById(R.id.once).setVisibility(View.GONE);
                    // The visibility of monthByDate and monthByAppearance is what save turns into
                    // MonthlyTimeSlot.type 1 or 2.
                    findViewById(R.id.monthByDate).setVisibility(View.VISIBLE);
                    findViewById(R.id.monthByAppearance).setVisibility(View.GONE);
                } else if (position == 5) {
                    findViewById(R.id.yearly).setVisibility(View.GONE);
                    findViewById(R.id.monthly).setVisibility(View.VISIBLE);
                    findViewById(R.id.weekly).setVisibility(View.GONE);
                    findViewById(R.id.daily).setVisibility(View.GONE);
                    findViewById(R.id.once).setVisibility(View.GONE);
                    findViewById(R.id.monthByDate).setVisibility(View.GONE);
                    findViewById(R.id.monthByAppearance).setVisibility(View.VISIBLE);
                } else if (position == 6) {
                    findViewById(R.id.yearly).setVisibility(View.VISIBLE);
                    findViewById(R.id.monthly).setVisibility(View.GONE);
                    findViewById(R.id.weekly).setVisibility(View.GONE);
                    findViewById(R.id.daily).setVisibility(View.GONE);
                    findViewById(R.id.once).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ((TextView) findViewById(R.id.sunText)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The day labels toggle only the weekly checkboxes. The monthly-by-appearance
                // boxes get no label listeners here.
                CheckBox chk = (CheckBox) findViewById(R.id.weeklySunday);
                chk.setChecked(!chk.isChecked());
            }
        });

        ((TextView) findViewById(R.id.monText)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chk = (CheckBox) findViewById(R.id.weeklyMonday);
                chk.setChecked(!chk.isChecked());
            }
        });

        ((TextView) findViewById(R.id.tueText)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chk = (CheckBox) findViewById(R.id.weeklyTuesday);
                chk.setChecked(!chk.isChecked());
            }
        });

        ((TextView) findViewById(R.id.wedText)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chk = (CheckBox) findViewById(R.id.weeklyWednesday);
                chk.setChecked(!chk.isChecked());
            }
        });

        ((TextView) findViewById(R.id.thuText)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chk = (CheckBox) findViewById(R.id.weeklyThursday);
                chk.setChecked(!chk.isChecked());
            }
        });

        ((TextView) findViewById(R.id.friText)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chk = (CheckBox) findViewById(R.id.weeklyFriday);
                chk.setChecked(!chk.isChecked());
            }
        });

        ((TextView) findViewById(R.id.satText)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chk = (CheckBox) findViewById(R.id.weeklySaturday);
                chk.setChecked(!chk.isChecked());
            }
        });

        // The appearance spinner is cached for loadPeriod and for the read-only disabling.
        monthAppearanceSpinner = (Spinner) findViewById(R.id.monthAppearanceType);

        // Position 0 is blank and positions 1 to 5 are the first to fifth appearance. save stores
        // the position itself.
        final String[] appearance = new String[]{"", getString(R.string.first_appearance), getString(R.string.second_appearance),
                getString(R.string.third_appearance), getString(R.string.fourth_appearance),
                getString(R.string.fifth_appearance)};

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, simpleSpinner, appearance) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView)
                    ((TextView) v).setTypeface(typeface);

                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView)
                    ((TextView) v).setTypeface(typeface);

                return v;
            }
        };
        monthAppearanceSpinner.setAdapter(adapter2);


        // Same behaviour as the daily all-day box, applied to the by-appearance time rows and
        // pickers.
        allDayByAppearance = (CheckBox) findViewById(R.id.allDayByAppearance);
        allDayByAppearance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((LinearLayout) findViewById(R.id.fromTimeByAppearanceLayout)).setVisibility(View.GONE);
                    ((TimePicker) findViewById(R.id.fromTimeMonthlyAppearence)).setCurrentHour(0);
                    ((TimePicker) findViewById(R.id.fromTimeMonthlyAppearence)).setCurrentMinute(0);

                    ((LinearLayout) findViewById(R.id.toTimeByAppearanceLayout)).setVisibility(View.GONE);
                    ((TimePicker) findViewById(R.id.toTimeMonthlyAppearence)).setCurrentHour(23);
                    ((TimePicker) findViewById(R.id.toTimeMonthlyAppearence)).setCurrentMinute(59);
                } else {
                    ((LinearLayout) findViewById(R.id.fromTimeByAppearanceLayout)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.toTimeByAppearanceLayout)).setVisibility(View.VISIBLE);
                }
            }
        });

        // Same all-day behaviour for the weekly time rows and pickers.
        allDayWeekly = (CheckBox) findViewById(R.id.allDayWeekly);
        allDayWeekly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((LinearLayout) findViewById(R.id.fromTimeWeeklyLayout)).setVisibility(View.GONE);
                    ((TimePicker) findViewById(R.id.fromTimeWeekly)).setCurrentHour(0);
                    ((TimePicker) findViewById(R.id.fromTimeWeekly)).setCurrentMinute(0);

                    ((LinearLayout) findViewById(R.id.toTimeWeeklyLayout)).setVisibility(View.GONE);
                    ((TimePicker) findViewById(R.id.toTimeWeekly)).setCurrentHour(23);
                    ((TimePicker) findViewById(R.id.toTimeWeekly)).setCurrentMinute(59);
                } else {
                    ((LinearLayout) findViewById(R.id.fromTimeWeeklyLayout)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.toTimeWeeklyLayout)).setVisibility(View.VISIBLE);
                }
            }
        });

        // Same all-day behaviour for the yearly time rows and pickers.
        allDayYearly = (CheckBox) findViewById(R.id.allDayYearly);
        allDayYearly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ((LinearLayout) findViewById(R.id.fromTimeYearlyLayout)).setVisibility(View.GONE);
                    ((TimePicker) findViewById(R.id.fromTimeYearly)).setCurrentHour(0);
                    ((TimePicker) findViewById(R.id.fromTimeYearly)).setCurrentMinute(0);

                    ((LinearLayout) findViewById(R.id.toTimeYearlyLayout)).setVisibility(View.GONE);
                    ((TimePicker) findViewById(R.id.toTimeYearly)).setCurrentHour(23);
                    ((TimePicker) findViewById(R.id.toTimeYearly)).setCurrentMinute(59);
                } else {
                    ((LinearLayout) findViewById(R.id.fromTimeYearlyLayout)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.toTimeYearlyLayout)).setVisibility(View.VISIBLE);
                }
            }
        });

        // Bound to the id allDay. Unlike the other all-day boxes, this one hides the two monthly
        // time pickers themselves instead of the layouts around them.
        allDayMonthly = (CheckBox) findViewById(R.id.allDay);
        allDayMonthly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    fromTimeMonthlyByDate.setVisibility(View.GONE);
                    ((TimePicker) findViewById(R.id.fromTimeMonthly)).setCurrentHour(0);
                    ((TimePicker) findViewById(R.id.fromTimeMonthly)).setCurrentMinute(0);

                    ((TimePicker) findViewById(R.id.toTimeMonthly)).setCurrentHour(23);
                    ((TimePicker) findViewById(R.id.toTimeMonthly)).setCurrentMinute(59);
                    toTimeMonthlyByDate.setVisibility(View.GONE);
                } else {
                    fromTimeMonthlyByDate.setVisibility(View.VISIBLE);
                    toTimeMonthlyByDate.setVisibility(View.VISIBLE);
                }
            }
        });

        // Hides the once-section time layouts and sets 00:00 and 23:59. The dates stay editable,
        // so an all-day once slot can still span several days.
        allDayOnce = (CheckBox) findViewById(R.id.allDayOnce);
        allDayOnce.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    findViewById(R.id.fromTimeOnceLayout).setVisibility(View.GONE);
                    findViewById(R.id.toTimeOnceLayout).setVisibility(View.GONE);

                    ((TimePicker) findViewById(R.id.fromTimeOnce)).setCurrentHour(0);
                    ((TimePicker) findViewById(R.id.fromTimeOnce)).setCurrentMinute(0);

                    ((TimePicker) findViewById(R.id.toTimeOnce)).setCurrentHour(23);
                    ((TimePicker) findViewById(R.id.toTimeOnce)).setCurrentMinute(59);
                } else {
                    findViewById(R.id.fromTimeOnceLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.toTimeOnceLayout).setVisibility(View.VISIBLE);
                }
            }
        });

        // Once-date pickers are cached here for loadPeriod. save looks them up again by id.
        fromDateOnce = (DatePicker) findViewById(R.id.fromDateOnce);
        toDateOnce = (DatePicker) findViewById(R.id.toDateOnce);
    }

    /**
     * In mode "2" the back key saves with the confirm dialog, and in any other mode it just
     * closes. Returning true stops the default back handling, so a failed validation keeps the
     * editor open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AppSession.state.mode.equalsIgnoreCase("2")) {
                save(true);
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies the typeface to every TextView under mainLayout on each resume, hidden sections
        // included, since views set to GONE remain children.
        applyTypeface((ViewGroup) findViewById(R.id.mainLayout));

        // New periods keep the widgets' default values, and existing ones are loaded again from
        // selectedPeriod.
        if (!TimeSlotEditorFragment.isNewPeriod) {
            loadPeriod();
        }
    }
}
