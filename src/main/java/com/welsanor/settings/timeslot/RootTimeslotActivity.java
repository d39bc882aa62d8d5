/*
 * Keeps two in-memory lists filled from the TimeslotStore, the ordered slots the adapter shows and
 * the status map, and refills both on every load. Every change goes through the store with a
 * reloadAfter callback: an editor result, a status edit, a drag or a swipe delete. So after each
 * write, whether it succeeded or not, the screen reloads and shows what the store holds. The two
 * editors are started for a result and exchange slots and statuses as NumberingJson strings. The
 * loading overlay stays up from each store call until the reload answers.
 */
package com.welsanor.settings.timeslot;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.R;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;
import com.welsanor.settings.timeslot.editor.RootTimeslotEditorActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.ItemTouchViewHolder;
import unnamed.MatchingStatus;
import unnamed.NumberingJson;
import unnamed.ScheduleActionCallback;
import unnamed.StatusTimeSlotCallback;
import unnamed.TimeSlot2;
import unnamed.TimeSlotPriorityAdapter;
import unnamed.TimeslotProvider;

/**
 * Lists the user's time slots in priority order, each with the status it is matched to: when slots
 * overlap, the higher one decides the status. Dragging a slot changes the order (saved when it is
 * dropped), swiping it away deletes it, tapping it opens the app's time slot editor and tapping its
 * status the status editor; the menu adds a slot.
 */
public abstract class RootTimeslotActivity extends FrsipTimeslotActivity {

    /**
     * Request codes tell onActivityResult which editor answered: a result from the time slot
     * editor is saved as a slot, one from the status editor as a status.
     */
    public static final int REQUEST_EDIT_TIME_SLOT = 311;
    public static final int REQUEST_EDIT_STATUS = 312;

    public TimeslotStore timeslotStore;
    public TimeslotProvider timeslotProvider;
    /**
     * Final and refilled in place by loadTimeSlots, never replaced; the adapter is built on it,
     * and row clicks read from it by the row's current adapter position.
     */
    public final ArrayList<TimeSlot2> timeSlots = new ArrayList<>();
    /**
     * Filled in the store's iteration order; sent to the slot editor as the choices for its status
     * spinner, and used to resolve the status in the slot the editor returns.
     */
    public final LinkedHashMap<String, MatchingStatus> statuses = new LinkedHashMap<>();
    public RecyclerView recyclerView;
    public TextView emptyView;
    public View loadingView;
    public TimeSlotPriorityAdapter adapter;
    /**
     * Set by every onMove during a drag and cleared in clearView, so a drag that passes several
     * rows saves the order once, when the item is dropped.
     */
    public boolean orderChanged;

    /**
     * The status editor, opened from a slot's status.
     */
    public abstract Class<? extends RootStatusEditorActivity> getEditorActivityClass();

    /**
     * @param addDefaults true when new slots start with the default period
     */
    public abstract TimeslotProvider createTimeslotProvider(boolean addDefaults);

    public abstract Class<? extends RootTimeslotEditorActivity> getTimeslotEditorActivityClass();

    public abstract TimeslotStore createTimeslotStore();

    @Override
    public int getLayoutResId() {
        return R.layout.settings_activity_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        timeslotStore = createTimeslotStore();
        timeslotProvider = createTimeslotProvider(true);
        setUpToolbar((Toolbar) findViewById(R.id.toolbar), getString(R.string.settings_timeslots));

        loadingView = findViewById(R.id.flLoading);
        loadingView.setBackgroundColor(color(getSemitransparentColor()));
        emptyView = findViewById(R.id.tvEmpty);
        emptyView.setText(R.string.settings_no_timeslots);
        recyclerView = findViewById(R.id.rvList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TimeSlotPriorityAdapter(this, timeSlots) {
            @Override
            public int getStatusColorRes() {
                return 0;
            }

            @Override
            public int getTimeslotColorRes() {
                return 0;
            }

            @Override
            public void onBindViewHolder(final ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // The position is read from the holder at tap time, not captured at bind time, so
                // it follows the row as rows move or are removed.
                holder.itemView.setOnClickListener(v ->
                        openTimeslotEditor(timeSlots.get(holder.getAdapterPosition())));
                holder.subtitleView.setOnClickListener(v -> {
                    MatchingStatus status = timeSlots.get(holder.getAdapterPosition()).getMatchingStatus();
                    if (status != null) {
                        openStatusEditor(status);
                    }
                });
            }
        };
        recyclerView.setAdapter(adapter);
        new ItemTouchHelper(new PriorityTouchCallback()).attachToRecyclerView(recyclerView);

        // Runs last because the load callback notifies the adapter and toggles emptyView, both of
        // which are set up above.
        loadTimeSlots();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            // The new slot is stored only if the editor returns it with RESULT_OK; cancelling the
            // editor leaves the store untouched.
            openTimeslotEditor(timeslotProvider.createTimeSlot(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void showError(boolean forbidden, String errorMsg) {
        // forbidden picks a fixed message and ignores errorMsg; otherwise errorMsg is formatted
        // into the request-failed text.
        Toast.makeText(this, forbidden ? getString(R.string.settings_forbidden)
                : getString(R.string.settings_request_failed, errorMsg), Toast.LENGTH_LONG).show();
    }

    public void loadTimeSlots() {
        showLoading(true);
        timeslotStore.loadTimeSlots(this, new StatusTimeSlotCallback() {
            @Override
            public void onStatusTimeSlotLoaded(Map<String, MatchingStatus> statusMap, Map<String, TimeSlot2> timeSlotMap) {
                statuses.clear();
                statuses.putAll(statusMap);
                timeSlots.clear();
                // The slots take the map's iteration order, which is therefore the priority order
                // shown and later saved.
                timeSlots.addAll(timeSlotMap.values());
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(timeSlots.isEmpty() ? View.VISIBLE : View.GONE);
                showLoading(false);
            }

            @Override
            public void onFailure(boolean success, String errorMsg) {
                // On failure the lists keep whatever they held before, so the previous list stays
                // on screen.
                showLoading(false);
                showError(success, errorMsg);
            }
        });
    }

    public void openTimeslotEditor(TimeSlot2 timeSlot) {
        Intent intent = new Intent(this, getTimeslotEditorActivityClass());
        intent.putExtra(RootTimeslotEditorActivity.EXTRA_TIME_SLOT, NumberingJson.timeSlotToJson(timeSlot));
        // All known statuses travel with the slot so the editor can offer them; the editor sends
        // back only the slot.
        intent.putExtra(RootTimeslotEditorActivity.EXTRA_STATUSES, NumberingJson.statusesToJson(statuses.values()));
        startActivityForResult(intent, REQUEST_EDIT_TIME_SLOT);
    }

    public void openStatusEditor(MatchingStatus status) {
        Intent intent = new Intent(this, getEditorActivityClass());
        intent.putExtra(RootStatusEditorActivity.EXTRA_STATUS, NumberingJson.statusToJson(status));
        startActivityForResult(intent, REQUEST_EDIT_STATUS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor, or one that returned no Intent, changes nothing and triggers no
        // reload.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_EDIT_TIME_SLOT) {
            showLoading(true);
            // The returned slot's status is resolved against statuses, the same map that was sent
            // to the editor.
            TimeSlot2 timeSlot = NumberingJson.timeSlotFromJson(
                    data.getStringExtra(RootTimeslotEditorActivity.EXTRA_TIME_SLOT), statuses);
            timeslotStore.saveTimeSlot(this, timeSlot, reloadAfter());
        } else if (requestCode == REQUEST_EDIT_STATUS) {
            showLoading(true);
            timeslotStore.saveStatus(this,
                    NumberingJson.statusFromJson(data.getStringExtra(RootStatusEditorActivity.EXTRA_STATUS)),
                    reloadAfter());
        }
    }

    /**
     * Saves the order the slots now have; the list is loaded again afterwards.
     */
    public void saveOrder() {
        showLoading(true);
        // A copy of the list is handed to the store, so reloads that clear and refill timeSlots do
        // not alter the list being saved.
        timeslotStore.saveOrder(this, new ArrayList<>(timeSlots), reloadAfter());
    }

    public void confirmRemove(final int position) {
        final TimeSlot2 timeSlot = timeSlots.get(position);
        // ItemTouchHelper leaves a swiped row off-screen until the adapter is told it changed;
        // cancelling or dismissing the dialog calls notifyItemChanged to bring the row back
        // without deleting anything.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.settings_delete_timeslot, timeSlot.getName()))
                .setPositiveButton(R.string.settings_delete, (dialog, which) -> {
                    // Runs before the store answers; whatever it changes locally, the reload after
                    // removeTimeSlot replaces the list with what the store holds.
                    adapter.onItemDismiss(position);
                    showLoading(true);
                    timeslotStore.removeTimeSlot(this, timeSlot, reloadAfter());
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> adapter.notifyItemChanged(position))
                .setOnCancelListener(dialog -> adapter.notifyItemChanged(position))
                .show();
    }

    /**
     * Both outcomes reload, so after a failed write the screen drops its local change, such as a
     * new order or a deleted row, and shows the stored state again after the error toast.
     */
    private ScheduleActionCallback reloadAfter() {
        return new ScheduleActionCallback() {
            @Override
            public void onSuccess() {
                loadTimeSlots();
            }

            @Override
            public void onFailure(boolean success, String errorMsg) {
                showError(success, errorMsg);
                loadTimeSlots();
            }
        };
    }

    /**
     * Drag up and down to reorder, swipe sideways to delete.
     */
    public class PriorityTouchCallback extends ItemTouchHelper.SimpleCallback {

        public PriorityTouchCallback() {
            // UP|DOWN enables dragging; START|END allows a swipe either way, relative to layout
            // direction, and both swipe directions lead to confirmRemove.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            orderChanged = true;
            return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            confirmRemove(viewHolder.getAdapterPosition());
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // When a drag ends the state is ACTION_STATE_IDLE and the holder is null, so only the
            // start of a drag or swipe reaches onItemSelected; the end goes through clearView.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
                ((ItemTouchViewHolder) viewHolder).onItemSelected();
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof ItemTouchViewHolder) {
                ((ItemTouchViewHolder) viewHolder).onItemClear();
            }
            // clearView also runs after a swipe, but orderChanged is then false, so no order is
            // saved for it.
            if (orderChanged) {
                orderChanged = false;
                saveOrder();
            }
        }
    }
}
