/*
 * A ListView that lets rows be reordered by dragging: onTouchEvent starts a drag on ACTION_DOWN in
 * the grip area, moves it on ACTION_MOVE and ends it on ACTION_UP or ACTION_CANCEL. While a drag
 * runs, a bitmap snapshot of the row sits in the view's overlay and follows the finger; the list's
 * own adapter is never touched. The DragListener hears start, move and end; only the DropListener
 * reorders, and it is called only when the finger is lifted.
 */
package org.linphone.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import unnamed.DragListener;
import unnamed.DropListener;

/**
 * A list whose rows can be put in another order: a row pressed at its left quarter (where its
 * grip is) follows the finger as a floating picture, and where the finger is lifted the drop
 * listener is told the row's old and new positions.
 */
public class DragNDropListView extends ListView {

    /**
     * True only between startDrag and stopDrag; while it is set, moves and lifts are consumed
     * instead of scrolling the list.
     */
    private boolean dragging;
    private int startPosition = INVALID_POSITION;
    /**
     * The distance from the row's top to the finger when grabbed, so the snapshot keeps the grab
     * point under the finger.
     */
    private int touchOffset;
    private View draggedView;
    private BitmapDrawable dragImage;

    private DropListener dropListener;
    private DragListener dragListener;

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Integer division: with a width of 400 px, only touches at x < 100 can start a
                // drag; other touches fall through to normal scrolling and clicks.
                if (x < getWidth() / 4) {
                    int position = pointToPosition(x, y);
                    // pointToPosition returns INVALID_POSITION over a divider or empty space, so
                    // no drag starts there.
                    if (position != INVALID_POSITION) {
                        startDrag(position, y);
                        // Consuming ACTION_DOWN keeps the list from treating the press as a click
                        // or the start of a scroll.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveDrag(x, y);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    int to = pointToPosition(x, y);
                    if (to == INVALID_POSITION) {
                        // Above the first row or below the last one
                        to = y < 0 ? 0 : getCount() - 1;
                    }
                    // Read before stopDrag, which resets startPosition.
                    int from = startPosition;
                    stopDrag();
                    // A cancelled gesture ends the drag without reporting a drop.
                    if (dropListener != null && ev.getActionMasked() == MotionEvent.ACTION_UP && from != INVALID_POSITION) {
                        dropListener.onDrop(from, to);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startDrag(int position, int y) {
        // Children are indexed from the first visible row: position 12 with row 10 at the top is
        // child 2.
        View item = getChildAt(position - getFirstVisiblePosition());
        if (item == null) {
            return;
        }
        dragging = true;
        startPosition = position;
        touchOffset = y - item.getTop();
        draggedView = item;
        // A bitmap cannot be made with a zero width or height, so a row that is not laid out is
        // dragged without a snapshot.
        if (item.getWidth() > 0 && item.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
            item.draw(new Canvas(bitmap));
            dragImage = new BitmapDrawable(getResources(), bitmap);
            dragImage.setBounds(item.getLeft(), item.getTop(), item.getRight(), item.getBottom());
            // The overlay draws above the rows without adding a child view, so the list's layout
            // is untouched.
            getOverlay().add(dragImage);
        }
        if (dragListener != null) {
            dragListener.onStartDrag(item);
        }
    }

    private void moveDrag(int x, int y) {
        if (dragImage != null) {
            int top = y - touchOffset;
            // Spans the full width, and its top follows the finger less touchOffset: grabbed 10 px
            // below the row's top with the finger at y 250, the top is 240.
            dragImage.setBounds(0, top, getWidth(), top + dragImage.getBitmap().getHeight());
            // Needed so the overlay redraws at the new bounds.
            invalidate();
        }
        if (dragListener != null) {
            dragListener.onDrag(x, y, this);
        }
    }

    private void stopDrag() {
        if (dragImage != null) {
            getOverlay().remove(dragImage);
            dragImage = null;
        }
        if (dragListener != null) {
            // Receives the same row view that onStartDrag got, so the listener can undo whatever
            // it did to it.
            dragListener.onEndDrag(draggedView);
        }
        dragging = false;
        startPosition = INVALID_POSITION;
        draggedView = null;
    }
}
