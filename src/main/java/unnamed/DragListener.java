/*
 * The row's view comes at start and end; each move brings coordinates and the list.
 */
package unnamed;

import android.view.View;
import android.widget.ListView;

/**
 * Follows a row being dragged in a DragNDropListView: its start, each move and its end.
 */
public interface DragListener {
    void onStartDrag(View itemView);

    void onDrag(int x, int y, ListView listView);

    void onEndDrag(View itemView);
}
