package unnamed;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.R;

import java.util.Collections;
import java.util.List;

/**
 * Generic adapter for showing a list of {@link TimeSlot2} objects.
 */
public abstract class TimeSlotPriorityAdapter extends RecyclerView.Adapter<TimeSlotPriorityAdapter.ViewHolder> implements ItemTouchAdapter {

    public Context context;
    public LayoutInflater inflater;
    /**
     * The default empty list is immutable. The list given to the constructor must allow remove and
     * set, for dismiss and move.
     */
    public List<TimeSlot2> items = Collections.emptyList();

    /**
     * Creates a new adapter.
     *
     * @param context the context to load resources with.
     * @param items the items to show.
     */
    public TimeSlotPriorityAdapter(Context context, List<TimeSlot2> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The caller's list is kept, not copied, so changes here show in it.
        this.items = items;
    }

    /**
     * Returns the items in this adapter.
     *
     * @return the list of items.
     */
    public List<TimeSlot2> getItems() {
        return items;
    }

    /**
     * Gets the color resource to use for the time slot's status.
     *
     * @return the color resource, or 0 to use the default status color.
     */
    public abstract int getStatusColorRes();

    /**
     * Gets the color resource to use for the time slot's time.
     *
     * @return the color resource, or 0 to use the default time slot color.
     */
    public abstract int getTimeslotColorRes();

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TimeSlot2 timeSlot = items.get(position);
        holder.titleView.setText(timeSlot.getName());
        // Colors are resolved on every bind, so a subclass that changes its return value affects
        // the next bind.
        holder.titleView.setTextColor(ContextCompat.getColor(context, resolveTimeslotColor()));

        holder.subtitleView.setText(timeSlot.getMatchingStatus() != null ? timeSlot.getMatchingStatus().getName()
                : context.getString(R.string.settings_no_status));
        holder.subtitleView.setTextColor(ContextCompat.getColor(context, resolveStatusColor()));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_time_slot_priority, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onItemDismiss(int position) {
        items.remove(position);
        // Notify after removing so adapter positions match the list.
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Update priorities.
        items.get(fromPosition).setPriority(toPosition);
        items.get(toPosition).setPriority(fromPosition);

        // Swap, not shift: only the two positions change places.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Resolves the actual status color to use.
     *
     * @return a color resource.
     */
    private int resolveStatusColor() {
        // 0 means no override, so the default status color is used.
        if (getStatusColorRes() == 0) {
            return R.color.status;
        } else {
            return getStatusColorRes();
        }
    }

    /**
     * Resolves the actual time slot color to use.
     *
     * @return a color resource.
     */
    private int resolveTimeslotColor() {
        // 0 means no override, so the default time slot color is used.
        if (getTimeslotColorRes() == 0) {
            return R.color.timeslot;
        } else {
            return getTimeslotColorRes();
        }
    }

    /**
     * ViewHolder implementation for this adapter's views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

        public TextView titleView;
        public TextView subtitleView;
        public LinearLayout selectedOverlay;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            subtitleView = (TextView) itemView.findViewById(R.id.tvSubtitle);
            selectedOverlay = (LinearLayout) itemView.findViewById(R.id.llSelected);

            // Starts each holder hidden and fully opaque. onItemClear restores this same state
            // after a drag.
            selectedOverlay.setVisibility(View.GONE);
            ViewAlphaUtils.setAlpha(itemView, 1f);
        }

        @Override
        public void onItemSelected() {
            selectedOverlay.setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemClear() {
            ViewAlphaUtils.setAlpha(itemView, 1f);
            selectedOverlay.setVisibility(View.GONE);
        }
    }
}
