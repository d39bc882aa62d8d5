/*
 * The fragment points AppSession.state at AppSession.editedSlot and works on that object. The name
 * field writes into it as the user types, and TimePeriodEditor changes its periods. onResume
 * redraws the list from the state each time the fragment comes back from the editor. startSaveTask
 * copies the state into TimeSlotStore.slots and records it as the saved original before switching
 * screens.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import welsanor.com.root.R;

import org.linphone.FragmentsAvailable;
import org.linphone.RootMainActivity;
import org.linphone.TimePeriodEditor;

/**
 * Edits one time slot of the time slot manager: its name and its periods (AppSession.state, the
 * edited slot). Tapping a period opens TimePeriodEditor on it, the add button on a new one; the
 * editor reads which through isNewPeriod, selectedPeriod and selectedPeriodIndex. Slots in a mode
 * other than "2" are only shown. The main screen asks before leaving with changes and saves through
 * startSaveTask.
 */
public class TimeSlotEditorFragment extends Fragment {

    /**
     * Set before TimePeriodEditor opens: true for the add button, false for a tapped period.
     */
    public static boolean isNewPeriod;
    public static TimePeriod2 selectedPeriod;
    /**
     * Stays -1 while no existing period is chosen, as after the add button.
     */
    public static int selectedPeriodIndex = -1;

    public EditText nameField;
    public ListView periodsList;
    public ArrayAdapter<String> periodsAdapter;

    /**
     * A null mode gives false instead of throwing.
     */
    public static boolean isEditable() {
        return "2".equals(AppSession.state.mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_time_slot_editor, container, false);
        // Creates an empty new slot when none is being edited, so state is never null below.
        if (AppSession.editedSlot == null) {
            AppSession.editedSlot = new TimeSlot();
        }
        // This is the same object, not a copy, so edits made through state also change editedSlot.
        AppSession.state = AppSession.editedSlot;

        nameField = rootView.findViewById(R.id.etTimeSlotName);
        nameField.setText(AppSession.state.name);
        nameField.setEnabled(isEditable());
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change to the text is written into the slot at once.
                AppSession.state.name = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        periodsList = rootView.findViewById(R.id.lvTimePeriods);
        periodsAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        periodsList.setAdapter(periodsAdapter);
        // The row position indexes timePeriods directly. This works because onResume lists the
        // periods in that same order.
        periodsList.setOnItemClickListener((parent, view, position, id) -> {
            isNewPeriod = false;
            selectedPeriodIndex = position;
            // The editor gets the period itself, not a copy.
            selectedPeriod = AppSession.state.timePeriods.get(position);
            startActivity(new Intent(requireContext(), TimePeriodEditor.class));
        });

        View addButton = rootView.findViewById(R.id.btnAddTimePeriod);
        addButton.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(v -> {
            isNewPeriod = true;
            selectedPeriodIndex = -1;
            selectedPeriod = null;
            // The slot counts as changed as soon as the add button is tapped, before the new
            // period exists.
            AppSession.hasChanges = true;
            startActivity(new Intent(requireContext(), TimePeriodEditor.class));
        });
        // The read-only notice is shown exactly when the add button is hidden.
        rootView.findViewById(R.id.tvReadOnlySlot).setVisibility(isEditable() ? View.GONE : View.VISIBLE);
        return rootView;
    }

    /**
     * Lists the periods again, as the period editor may have added, changed or removed one.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The list is cleared first so each visit shows each period once.
        periodsAdapter.clear();
        for (TimePeriod2 period : AppSession.state.timePeriods) {
            // Each row shows the period's name followed, in brackets, by the text for its rule's
            // kind.
            periodsAdapter.add(period.name + " (" + getString(kindOf(period.timeSlot)) + ")");
        }
        periodsAdapter.notifyDataSetChanged();
    }

    /**
     * The first matching class wins, and a null or unknown rule falls through to daily. For a
     * monthly rule, type 1 means by date and any other type means by appearance.
     */
    public static int kindOf(TimeSlotRule rule) {
        if (rule instanceof OnceTimeSlot) return R.string.once;
        if (rule instanceof YearlyTimeSlot) return R.string.yearly;
        if (rule instanceof MonthlyTimeSlot) {
            return ((MonthlyTimeSlot) rule).type == 1 ? R.string.monthly_by_date : R.string.monthly_by_appearance;
        }
        if (rule instanceof WeeklyTimeSlot) return R.string.weekly;
        return R.string.daily;
    }

    /**
     * Puts the edited slot into the manager's list (in its place, or at the end for a new one), so
     * it counts as saved, then goes on to the screen the user was leaving for.
     */
    public void startSaveTask(FragmentsAvailable target, Bundle args, boolean skipAnimation) {
        // A copy, so typing into the state after saving does not change the stored slot.
        TimeSlot saved = new TimeSlot(AppSession.state);
        // An index inside the list replaces that slot. Otherwise, such as -1, the slot is
        // appended: with three slots the new one goes to index 3, and selectedIndex becomes 3.
        if (AppSession.selectedIndex >= 0 && AppSession.selectedIndex < TimeSlotStore.slots.size()) {
            TimeSlotStore.slots.set(AppSession.selectedIndex, saved);
        } else {
            TimeSlotStore.slots.add(saved);
            AppSession.selectedIndex = TimeSlotStore.slots.size() - 1;
        }
        // A second copy, separate from the stored one, records what was saved. Together with
        // hasChanges set to false, this makes the slot count as unchanged.
        AppSession.originalSlot = new TimeSlot(saved);
        AppSession.hasChanges = false;
        RootMainActivity activity = (RootMainActivity) requireActivity();
        // isSavingChanges is cleared only after the switch.
        activity.switchFragment(target, args, skipAnimation);
        activity.isSavingChanges = false;
    }
}
