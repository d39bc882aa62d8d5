/*
 * Shows the user's statuses in a list fed by the store, sends each one to the editor as JSON and
 * saves what comes back. onCreate makes the store and provider before the first load. Every save
 * or delete uses the same callback, which reloads the whole list on success. statuses is the
 * adapter's only data and is replaced on each load, in the order the store's map yields its
 * values.
 */
package com.welsanor.settings.status;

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
import com.welsanor.settings.number.status.FrsipStatusActivity;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;

import java.util.ArrayList;
import java.util.Map;

import unnamed.MatchingStatus;
import unnamed.NumberingJson;
import unnamed.ScheduleActionCallback;
import unnamed.StatusProvider;
import unnamed.StatusStep;
import unnamed.StatusStore;
import unnamed.StatusTimeSlotCallback;
import unnamed.TimeSlot2;

/**
 * Lists the user's number statuses with what each does to a call. Tapping one opens the app's
 * status editor; the menu adds a new one; a long press offers to delete it. The app gives its
 * colours, editor screen, store and the provider of new statuses.
 */
public abstract class RootStatusActivity extends FrsipStatusActivity {

    /**
     * Request code matched in onActivityResult; only results for it are saved.
     */
    public static final int REQUEST_EDIT_STATUS = 301;

    public StatusStore statusStore;
    /**
     * Made with default steps, so statuses added from the menu start with them.
     */
    public StatusProvider statusProvider;
    /**
     * Copied from the store map's values on each load; the order is whatever that map iterates in.
     */
    public final ArrayList<MatchingStatus> statuses = new ArrayList<>();
    public RecyclerView recyclerView;
    public TextView emptyView;
    public View loadingView;
    public StatusListAdapter adapter;

    public abstract Class<? extends RootStatusEditorActivity> getEditorActivityClass();

    public abstract StatusStore createStatusStore();

    /**
     * @param addDefaults true when new statuses start with the default steps
     */
    public abstract StatusProvider createStatusProvider(boolean addDefaults);

    @Override
    public int getLayoutResId() {
        return R.layout.settings_activity_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        statusStore = createStatusStore();
        statusProvider = createStatusProvider(true);
        setUpToolbar((Toolbar) findViewById(R.id.toolbar), getString(R.string.settings_statuses));

        loadingView = findViewById(R.id.flLoading);
        loadingView.setBackgroundColor(color(getSemitransparentColor()));
        emptyView = findViewById(R.id.tvEmpty);
        emptyView.setText(R.string.settings_no_statuses);
        emptyView.setTextColor(color(getHintColor()));
        recyclerView = findViewById(R.id.rvList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new StatusListAdapter();
        recyclerView.setAdapter(adapter);

        // Loaded once here, not on resume; saves and deletes reload through reloadAfter.
        loadStatuses();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            // A new status goes to the editor just like an existing one and is stored only if the
            // editor returns RESULT_OK.
            openEditor(statusProvider.createStatus(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * This does not hide the loading view; every caller hides it first.
     */
    public void showError(boolean forbidden, String errorMsg) {
        Toast.makeText(this, forbidden ? getString(R.string.settings_forbidden)
                : getString(R.string.settings_request_failed, errorMsg), Toast.LENGTH_LONG).show();
    }

    public void loadStatuses() {
        showLoading(true);
        // The callback also carries time slots, which this screen ignores.
        statusStore.loadStatuses(this, new StatusTimeSlotCallback() {
            @Override
            public void onStatusTimeSlotLoaded(Map<String, MatchingStatus> statusMap, Map<String, TimeSlot2> timeSlotMap) {
                statuses.clear();
                statuses.addAll(statusMap.values());
                adapter.notifyDataSetChanged();
                // The empty text changes only after a successful load; a failure leaves the
                // previous list and its empty state.
                emptyView.setVisibility(statuses.isEmpty() ? View.VISIBLE : View.GONE);
                showLoading(false);
            }

            @Override
            public void onFailure(boolean success, String errorMsg) {
                showLoading(false);
                showError(success, errorMsg);
            }
        });
    }

    public void openEditor(MatchingStatus status) {
        Intent intent = new Intent(this, getEditorActivityClass());
        // The status crosses to the editor as JSON and is parsed back there, so both sides go
        // through NumberingJson.
        intent.putExtra(RootStatusEditorActivity.EXTRA_STATUS, NumberingJson.statusToJson(status));
        startActivityForResult(intent, REQUEST_EDIT_STATUS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled edits, other requests and results without data are ignored, so nothing is
        // saved when the user backs out.
        if (requestCode == REQUEST_EDIT_STATUS && resultCode == RESULT_OK && data != null) {
            saveStatus(NumberingJson.statusFromJson(data.getStringExtra(RootStatusEditorActivity.EXTRA_STATUS)));
        }
    }

    /**
     * Saves the status and lists the statuses again.
     */
    public void saveStatus(MatchingStatus status) {
        showLoading(true);
        // The loading view stays up until the reload finishes or the save fails.
        statusStore.saveStatus(this, status, reloadAfter());
    }

    public void confirmRemove(final MatchingStatus status) {
        // Deleting needs a confirmation; Cancel does nothing.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.settings_delete_status, status.getName()))
                .setPositiveButton(R.string.settings_delete, (dialog, which) -> {
                    showLoading(true);
                    statusStore.removeStatus(this, status, reloadAfter());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Each call makes a fresh callback. Success reloads the list from the store rather than
     * changing it in place; failure hides the loading view and shows the error.
     */
    private ScheduleActionCallback reloadAfter() {
        return new ScheduleActionCallback() {
            @Override
            public void onSuccess() {
                loadStatuses();
            }

            @Override
            public void onFailure(boolean success, String errorMsg) {
                showLoading(false);
                showError(success, errorMsg);
            }
        };
    }

    /**
     * One line per status: its name, and its steps in words.
     */
    public static String describeSteps(android.content.Context context, MatchingStatus status) {
        // Each step becomes its number, a dot and its description; a null step list gives an empty
        // string.
        StringBuilder text = new StringBuilder();
        if (status.getSteps() != null) {
            for (StatusStep step : status.getSteps()) {
                // The newline goes only between steps, so two steps give "1. x", a newline, then
                // "2. y", with none at the end.
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(step.getStep()).append(". ").append(step.describe(context));
            }
        }
        return text.toString();
    }

    public class StatusListAdapter extends RecyclerView.Adapter<StatusListAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.settings_item_status, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // The status is captured for each bind, so tap and long press act on the status this
            // row shows at that time.
            final MatchingStatus status = statuses.get(position);
            holder.title.setText(status.getName());
            holder.title.setTextColor(color(getAccentColor()));
            holder.subtitle.setText(describeSteps(RootStatusActivity.this, status));
            holder.subtitle.setTextColor(color(getSubtitleTextColor()));
            holder.divider.setBackgroundColor(color(getDividerColor()));
            holder.itemView.setOnClickListener(v -> openEditor(status));
            // Returning true consumes the long press, so a tap does not also fire and open the
            // editor.
            holder.itemView.setOnLongClickListener(v -> {
                confirmRemove(status);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return statuses.size();
        }

        public class Holder extends RecyclerView.ViewHolder {
            public final TextView title;
            public final TextView subtitle;
            public final View divider;

            public Holder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.tvTitle);
                subtitle = itemView.findViewById(R.id.tvSubtitle);
                divider = itemView.findViewById(R.id.vDivider);
            }
        }
    }
}
