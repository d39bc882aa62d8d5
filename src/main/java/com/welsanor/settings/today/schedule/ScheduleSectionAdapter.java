/*
 * Presents the rows of a wrapped RecyclerView adapter with collapsible schedule header rows
 * inserted between them. Headers live in a SparseArray keyed by their position in this adapter,
 * filled by setSections from each Section's index in the wrapped list; toWrappedPosition,
 * getItemViewType and getItemId translate every other position back to the wrapped adapter. View
 * type 0 is reserved for headers and wrapped types are shifted up by one, so onCreateViewHolder
 * and onBindViewHolder can route each row to the right side. A data observer on the wrapped
 * adapter forwards its changes, and subclasses supply header colors through three color-id
 * methods.
 */
package com.welsanor.settings.today.schedule;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.settings.R;

import java.util.Arrays;
import java.util.Comparator;

import androidx.core.content.ContextCompat;
import unnamed.ScheduleEntry;
import unnamed.ViewAlphaUtils;

/**
 * An adapter that wraps another {@link RecyclerView.Adapter} and adds header entries
 * to divide individual items into different sections.
 */
public abstract class ScheduleSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final Context context;
    public RecyclerView.Adapter wrappedAdapter;
    /**
     * Only the observer callbacks update this; while false, getItemCount reports 0, so headers are
     * hidden as well. It starts true, so a fresh adapter shows its headers before the wrapped
     * adapter reports any change.
     */
    public boolean hasItems = true;
    /**
     * Keys are positions in this adapter, not in the wrapped one; SparseArray keeps keys sorted,
     * so valueAt order follows row order, which toWrappedPosition and the previous-header lookup
     * rely on.
     */
    public SparseArray<Section> sections = new SparseArray<>();
    public LayoutInflater inflater;
    /**
     * Expanded flags for header rows, keyed by adapter position; a key that was never stored reads
     * as false, meaning collapsed.
     */
    public SparseBooleanArray expandedStates = new SparseBooleanArray();

    public ScheduleSectionAdapter(Context context, RecyclerView.Adapter baseAdapter) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        wrappedAdapter = baseAdapter;
        this.context = context;

        // Every callback recomputes hasItems first, because an empty wrapped adapter must hide the
        // headers too.
        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                // Without sections, positions here equal wrapped positions, so range events can be
                // forwarded unchanged; once headers exist, the wrapped range no longer lines up
                // with rows here, so a full refresh is sent instead.
                if (sections.size() == 0) notifyItemRangeChanged(positionStart, itemCount);
                else notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                if (sections.size() == 0) notifyItemRangeInserted(positionStart, itemCount);
                else notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                if (sections.size() == 0) notifyItemRangeRemoved(positionStart, itemCount);
                else notifyDataSetChanged();
            }
        });
    }

    /**
     * A subclass returning 0 from getStatusColorId gets R.color.status; any other value is used as
     * a color resource id.
     */
    private int resolveStatusColor() {
        return getStatusColorId() == 0 ? R.color.status : getStatusColorId();
    }

    private int resolveTimeslotColor() {
        return getTimeslotColorId() == 0 ? R.color.timeslot : getTimeslotColorId();
    }

    public abstract int getStatusColorId();

    public abstract int getTimeslotColorId();

    /**
     * Returning 0 makes the more icon black, as chosen in onBindViewHolder.
     */
    public abstract int getIconColorId();

    /**
     * Holds the views of one header row inflated from section_adapter_today_schedule; the root
     * view doubles as the click target and the row whose visibility is toggled.
     */
    public class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView titleTimeText;
        public TextView subtitleText;
        public TextView subtitleTimeText;
        public RelativeLayout titleLayout;
        public RelativeLayout subtitleLayout;
        public ImageView moreIcon;
        public View divider;
        public View container;

        public SectionViewHolder(View view) {
            super(view);
            container = view;
            titleText = (TextView) view.findViewById(R.id.tvSectionTitle);
            titleTimeText = (TextView) view.findViewById(R.id.tvSectionTitleTime);
            subtitleText = (TextView) view.findViewById(R.id.tvSectionSubTitle);
            subtitleTimeText = (TextView) view.findViewById(R.id.tvSectionSubTitleTime);
            titleLayout = (RelativeLayout) view.findViewById(R.id.rlTitle);
            subtitleLayout = (RelativeLayout) view.findViewById(R.id.rlSubtitle);
            moreIcon = (ImageView) view.findViewById(R.id.ivMore);
            // The divider is found by tag rather than id and may be null, which onBindViewHolder
            // checks before hiding it.
            divider = view.findViewWithTag("viewDivider");
            ViewAlphaUtils.setElevation(view, 1);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (isSection(position)) {
            int defaultColor = android.R.color.black;
            SectionViewHolder sectionHolder = (SectionViewHolder) holder;
            // A header is shown when its entry has no status id, or when it has one and the status
            // carries a name; an entry with a status id but an empty status name collapses the
            // whole row to GONE.
            if (sections.get(position).getItem().getStatusId().isEmpty() ||
                    (!sections.get(position).getItem().getStatusId().isEmpty() &&
                     !sections.get(position).getItem().getStatus().getName().isEmpty())) {
                sectionHolder.container.setVisibility(View.VISIBLE);
                String title = (String) sections.get(position).getTitle();
                if (sections.get(position).getItem().getTimeslot().isOverride()) {
                    title += " **";
                }
                // An empty status name can only get here together with an empty status id; such a
                // header shows the disconnect text in black and has its click listener cleared, so
                // it cannot expand.
                if (sections.get(position).getItem().getStatus().getName().isEmpty()) {
                    sectionHolder.titleText.setText(R.string.settings_disconnect_call);
                    sectionHolder.titleText.setTextColor(ContextCompat.getColor(context, defaultColor));
                    sectionHolder.container.setOnClickListener(null);
                } else {
                    sectionHolder.titleText.setText(title);
                    sectionHolder.titleText.setTextColor(ContextCompat.getColor(context, resolveStatusColor()));
                    sectionHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Uses the holder's current adapter position rather than the position
                            // it was bound at, since rows may have moved since binding; the flag
                            // is flipped and that single row is rebound, which reapplies the
                            // subtitle visibility below.
                            expandedStates.put(holder.getAdapterPosition(), !expandedStates.get(holder.getAdapterPosition()));
                            notifyItemChanged(holder.getAdapterPosition());
                        }
                    });
                }
                // do setText for subviews

                sectionHolder.titleTimeText.setText(sections.get(position).getItem().getTitleTime());
                sectionHolder.subtitleText.setText(sections.get(position).getItem().getTimeslot().getName());
                sectionHolder.subtitleText.setTextColor(ContextCompat.getColor(context, resolveTimeslotColor()));
                sectionHolder.subtitleTimeText.setText(sections.get(position).getItem().getSubtitleTime());

                int iconColor = getIconColorId() != 0 ? getIconColorId() : defaultColor;
                sectionHolder.moreIcon.setColorFilter(ContextCompat.getColor(context, iconColor));

                // Only the row at position 0 hides its divider.
                if (position == 0 && sectionHolder.divider != null) {
                    sectionHolder.divider.setVisibility(View.GONE);
                }
                if (sections.get(position).getItem().isHighlighted()) {
                    ViewAlphaUtils.setElevation(sectionHolder.container, 10);
                } else {
                    ViewAlphaUtils.setElevation(sectionHolder.container, 1);
                }
                if (expandedStates.get(position)) {
                    sectionHolder.subtitleLayout.setVisibility(View.VISIBLE);
                } else {
                    sectionHolder.subtitleLayout.setVisibility(View.GONE);
                }
                ScheduleEntry previous = null;
                ScheduleEntry current = sections.get(position).getItem();
                // The previous entry is the header just before this one in key order, which may
                // sit several rows above; the first header has none.
                if (sections.indexOfKey(position) != 0 &&
                    sections.valueAt(sections.indexOfKey(position) - 1) != null) {
                    previous = sections.valueAt(sections.indexOfKey(position) - 1).getItem();
                }
                ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) sectionHolder.container.getLayoutParams();
                // A highlighted header, and the header after a highlighted one, get the larger top
                // margin: with headers A, B, C and only B highlighted, B and C get it while A gets
                // one dp.
                if (current != null &&
                        (current.isHighlighted() ||
                                (previous != null &&
                                        previous.isHighlighted()))) {
                    params.setMargins(0,
                            (int) context.getResources().getDimension(R.dimen.activity_vertical_margin_addtnl),
                            0, 0);
                } else {
                    params.setMargins(0,
                            (int) context.getResources().getDimension(R.dimen.one_dp),
                            0, 0);
                }
                sectionHolder.container.setLayoutParams(params);
            } else {
                sectionHolder.container.setVisibility(View.GONE);
            }
        } else {
            wrappedAdapter.onBindViewHolder(holder, toWrappedPosition(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is always a header; any other type is the wrapped adapter's own type plus one,
        // undone here before delegating.
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.section_adapter_today_schedule, parent, false);
            return new SectionViewHolder(view);
        }
        return wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    /**
     * Returns true if the section adapter position represents a section header. Section headers
     * can only be set by providing a {@link Section Sections } array in {@link
     * #setSections(Section[])}.
     *
     * @param sectionAdapterPosition  A section-aware adapter position.
     * @return  True if the position is a section header.
     */
    public boolean isSection(int sectionAdapterPosition) {
        return sections.get(sectionAdapterPosition) != null;
    }

    /**
     * Subtracts one for each header at or before the given position, stopping at the first header
     * past it: with headers at 0 and 3, position 4 passes both and maps to wrapped item 2, while
     * position 2 passes only the first and maps to 1. A header position maps to NO_POSITION.
     */
    public int toWrappedPosition(int sectionAdapterPosition) {
        if (isSection(sectionAdapterPosition)) return RecyclerView.NO_POSITION;

        int offset = 0;
        for (int i = 0; i < sections.size(); i++)
            if (sections.valueAt(i).position <= sectionAdapterPosition)
                offset--;
            else
                break;

        return sectionAdapterPosition + offset;
    }

    /**
     * sets new contents of the section header array.
     *
     * @param sections  Array of section headers
     */
    public void setSections(Section[] sections) {
        this.sections.clear();

        // Sorts the caller's array in place, ascending by index, so the running offset below
        // counts the headers already placed; equal indexes compare as 0.
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return (o.index == o1.index ? 0 : o.index < o1.index ? -1 : 1);
            }
        });

        // Each header pushes later ones down a row: indexes 0, 2 and 2 become positions 0, 3 and
        // 4, so two headers with the same index sit back to back, and wrapped item 2 then lands at
        // position 5.
        int offset = 0; // offset positions for the headers we're adding
        for (Section section : sections) {
            section.position = section.index + offset;
            this.sections.append(section.position, section);
            expandedStates.append(offset, false);
            offset++;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Header count plus wrapped count, so 2 headers over 5 items give 7 rows.
        return hasItems ? (sections.size() + wrappedAdapter.getItemCount()) : 0;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by the header's rank in key order: the
        // first header gets MAX_VALUE, the second MAX_VALUE - 1.
        return isSection(position) ? Integer.MAX_VALUE - sections.indexOfKey(position) : wrappedAdapter.getItemId(toWrappedPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? 0 : wrappedAdapter.getItemViewType(toWrappedPosition(position)) + 1;
    }

    /**
     * Section wraps a sub-Adapter's item and provides information to be displayed in the section header.
     */
    public static class Section {
        /**
         * index is the wrapped-adapter position this header goes before; position is filled in by
         * setSections with the header's row in this adapter.
         */
        public int index;
        public int position;

        public ScheduleEntry item;

        public Section(int index, ScheduleEntry item) {
            this.index = index;
            this.item = item;
        }

        /**
         * The title is the entry's status name, to which onBindViewHolder may append a marker for
         * overridden timeslots.
         */
        public CharSequence getTitle() {
            return item.getStatus().getName();
        }

        public ScheduleEntry getItem() {
            return item;
        }
    }
}
