/*
 * Binds parked call items to cards whose colour and tap behaviour follow a state map keyed by
 * number. The item list and the states are copied on every update, and each update redraws all
 * cards, so the caller may keep changing its own collections. The item list must not be null,
 * because it is copied at once into an ArrayList.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.call.R;
import com.welsanor.call.maker.CallMaker;
import com.welsanor.call.parking.ParkingState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dialer's parking lines, a card each with the line's name and number, coloured by the state
 * of the call on it. Tapping a line with a call waiting dials it, which picks the call up.
 */
public class CallParkingAdapter2 extends RecyclerView.Adapter<CallParkingAdapter2.ParkingViewHolder> {

    private final Activity activity;
    private List<ParkedCallItem> items;
    private Map<String, ParkingState> states = new HashMap<>();

    public CallParkingAdapter2(Activity activity, List<ParkedCallItem> items) {
        this.activity = activity;
        this.items = new ArrayList<>(items);
    }

    public void updateItems(List<ParkedCallItem> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * The state of the call on each line, by the line's number.
     */
    public void updateUserStatuses(Map<String, ParkingState> states) {
        // Null clears every state, which turns all cards free.
        this.states = states != null ? new HashMap<>(states) : new HashMap<>();
        notifyDataSetChanged();
    }

    /**
     * A call waits on the line, to be picked up.
     */
    public boolean isOccupied(ParkedCallItem item) {
        ParkingState state = states.get(item.getNumber());
        // A missing number counts as free. Only CONFIRMED and EARLY count as a waiting call.
        return state == ParkingState.CONFIRMED || state == ParkingState.EARLY;
    }

    @Override
    public ParkingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ParkingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_parked_call, parent, false));
    }

    @Override
    public void onBindViewHolder(ParkingViewHolder holder, int position) {
        ParkedCallItem item = items.get(position);
        // The name is shown as given, with no fallback to the number.
        holder.name.setText(item.getName());
        holder.number.setText(item.getNumber());
        boolean occupied = isOccupied(item);
        holder.itemView.setBackgroundResource(occupied ? R.color.parking_occupied : R.color.parking_free);
        // Free cards get a null listener, which clears any listener a recycled card still carries
        // from an occupied line. Tapping a free card does nothing.
        holder.itemView.setOnClickListener(occupied ? view -> CallMaker.callNumber(activity, item.getNumber()) : null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ParkingViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView number;

        public ParkingViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvParkedName);
            number = itemView.findViewById(R.id.tvParkedNumber);
        }
    }
}
