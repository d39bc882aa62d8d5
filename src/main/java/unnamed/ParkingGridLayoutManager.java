package unnamed;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ParkingGridLayoutManager extends LinearLayoutManager {

    private final DialerFragment dialerFragment;
    public ParkingGridLayoutManager(DialerFragment dialerFragment, Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.dialerFragment = dialerFragment;
    }

    // Each item takes a third of the width
    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // Integer division means a width of 1000 gives 333 per item, with 1 left over.
        lp.width = getWidth()/3;
        return true;
    }
}
