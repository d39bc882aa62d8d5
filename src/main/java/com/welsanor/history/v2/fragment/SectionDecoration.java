/*
 * Draws coloured section headers above groups of rows in a RecyclerView. Each row gets its group
 * id and display name from a SectionCallback. getItemOffsets reserves headerHeight pixels above
 * the first row of each group, and onDraw fills that gap with a band and the group name.
 * isFirstInSection decides both by comparing a row's group id with the previous row's, treating
 * null as empty. Rows whose group id is empty get no header.
 */
package com.welsanor.history.v2.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.history.R;

import java.util.Objects;

import unnamed.Logger;

public final class SectionDecoration extends RecyclerView.ItemDecoration {
    /**
     * Fills the header band. Its colour is read once from resources in the constructor.
     */
    public Paint backgroundPaint;
    /**
     * Supplies the group id and name for each adapter position. A group id that is empty, or null
     * in onDraw, means the row has no section.
     */
    public final SectionCallback callback;
    public final Context context;
    public final Paint.FontMetrics fontMetrics;
    /**
     * Pixel height of the gap reserved above each section's first row and of the band drawn into
     * it.
     */
    public int headerHeight;
    public final TextPaint textPaint;

    public interface SectionCallback {
        String getGroupId(int position);

        String getGroupName(int position);
    }

    public SectionDecoration(Context context, SectionCallback decorationCallback) {
        this.context = context;
        this.callback = decorationCallback;
        Resources resources = context.getResources();
        Paint paint = new Paint();
        paint.setColor(resources.getColor(R.color.colorAccent));
        this.backgroundPaint = paint;
        TextPaint headerTextPaint = new TextPaint();
        headerTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        headerTextPaint.setAntiAlias(true);
        // The 40.0f text size is in raw pixels, so header text does not scale with screen density.
        headerTextPaint.setTextSize(40.0f);
        headerTextPaint.setColor(resources.getColor(R.color.default_secondary_text_color_navigation_drawer));
        headerTextPaint.getFontMetrics(headerTextPaint.getFontMetrics());
        headerTextPaint.setTextAlign(Paint.Align.LEFT);
        this.textPaint = headerTextPaint;
        this.fontMetrics = this.textPaint.getFontMetrics();
        // Read once, so changing the dimension resource later has no effect on an existing
        // decoration.
        this.headerHeight = resources.getDimensionPixelSize(R.dimen.sectioned_top);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        super.getItemOffsets(rect, view, recyclerView, state);
        int position = recyclerView.getChildAdapterPosition(view);
        // A row without a group keeps the offsets set by super, so no header space is reserved for
        // it.
        if ("".equals(this.callback.getGroupId(position))) {
            return;
        }
        // Only the first row of a group gets the gap. Later rows in the same group are set to 0,
        // so they sit directly under each other.
        if (position == 0 || isFirstInSection(position)) {
            rect.top = this.headerHeight;
        } else {
            rect.top = 0;
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDraw(canvas, recyclerView, state);
        int childCount = recyclerView.getChildCount();
        int paddingLeft = recyclerView.getPaddingLeft();
        int width = recyclerView.getWidth() - recyclerView.getPaddingRight();
        // Used both as the left inset of the header text and as its lift above the band's bottom
        // edge.
        float dimension = this.context.getResources().getDimension(R.dimen.history_more_padding);
        float f = 2;
        // Centres the text vertically: half the header height minus half the text height. For
        // example, a headerHeight of 80 with ascent -30 and descent 8 gives 40 - 11 = 29. The
        // value only appears in the debug log.
        float abs = ((float) (this.headerHeight / 2)) - (Math.abs(this.textPaint.ascent() + this.textPaint.descent()) / f);
        int i = 0;
        // Walks the visible child views, not adapter positions, so headers are drawn only for rows
        // on screen.
        while (i < childCount) {
            View childAt = recyclerView.getChildAt(i);
            int position = recyclerView.getChildAdapterPosition(childAt);
            String groupId = this.callback.getGroupId(position);
            if (groupId == null) {
                groupId = "";
            }
            // The first visible row with no group ends all drawing for this frame, so no header is
            // drawn for any row below it.
            if (!"".equals(groupId)) {
                String groupName = this.callback.getGroupName(position);
                Objects.requireNonNull(groupName);
                // Draw the header band above the first item of each section
                if (position == 0 || isFirstInSection(position)) {
                    // The band fills the gap that getItemOffsets reserved above the child, from
                    // headerHeight above its top edge down to the top edge itself.
                    float top = ((float) childAt.getTop()) - ((float) this.headerHeight);
                    float bottom = (float) childAt.getTop();
                    Logger.debug("topGap: " + this.headerHeight + ", bottom: " + bottom + ", paddingBottom:" + abs);
                    float left = (float) paddingLeft;
                    Paint paint = this.backgroundPaint;
                    Objects.requireNonNull(paint);
                    canvas.drawRect(left, top, (float) width, bottom, paint);
                    // The text baseline sits one padding above the band's bottom edge and is
                    // indented by the same padding.
                    canvas.drawText(groupName, left + dimension, bottom - dimension, this.textPaint);
                }
                i++;
            } else {
                return;
            }
        }
    }

    // True when the item's group differs from the previous item's group.
    public final boolean isFirstInSection(int i) {
        // Position 0 always starts a section, so there is no read at index -1.
        if (i == 0) {
            return true;
        }
        String groupId = this.callback.getGroupId(i - 1);
        if (groupId == null) {
            groupId = "";
        }
        String currentGroupId = this.callback.getGroupId(i);
        // Null ids on either side become "", so a null and an empty id count as the same group.
        return !Objects.equals(groupId, currentGroupId != null ? currentGroupId : "");
    }
}
