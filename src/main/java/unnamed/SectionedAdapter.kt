/*
 * Wraps another RecyclerView adapter and puts title rows among its rows without changing it.
 * setSections sorts the sections and gives each title its place in the combined list. A position
 * here maps to base's position by subtracting the titles at or before it. View types are shifted
 * up by one so that base's types never equal the title type 0. A full dataset change in base is
 * forwarded as a full change here.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows the rows of [base] under section titles: a title row (layout [sectionLayout], its title in
 * [titleId]) before the row each [Section] starts at.
 */
class SectionedAdapter(
    private val context: Context,
    private val sectionLayout: Int,
    private val titleId: Int,
    baseAdapter: RecyclerView.Adapter<*>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @Suppress("UNCHECKED_CAST")
    private val base = baseAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>

    /** A title over the rows of [base] from [firstPosition] on. */
    class Section(val firstPosition: Int, val title: CharSequence) {
        /** Where the title row is in this adapter. */
        var sectionedPosition = 0
    }

    private var sections: List<Section> = emptyList()

    init {
        base.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
        })
    }

    fun setSections(sections: Array<Section>) {
        val sorted = sections.sortedBy { it.firstPosition }
        // Each earlier title pushes a section down one row. Sections at base positions 0 and 3 get
        // titles at 0 and 4, which puts base row 0 at 1 and base row 3 at 5.
        sorted.forEachIndexed { index, section -> section.sectionedPosition = section.firstPosition + index }
        this.sections = sorted
        notifyDataSetChanged()
    }

    private fun isSection(position: Int): Boolean = sections.any { it.sectionedPosition == position }

    /** The position in [base] of the row at [position] here. */
    fun toBasePosition(position: Int): Int = position - sections.count { it.sectionedPosition <= position }

    /**
     * Base types are shifted up by one so they can never equal SECTION_TYPE. onCreateViewHolder
     * shifts them back down before asking base.
     */
    override fun getItemViewType(position: Int): Int =
        if (isSection(position)) SECTION_TYPE else base.getItemViewType(toBasePosition(position)) + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == SECTION_TYPE) {
            SectionViewHolder(LayoutInflater.from(context).inflate(sectionLayout, parent, false), titleId)
        } else {
            base.onCreateViewHolder(parent, viewType - 1)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SectionViewHolder) {
            // The title is looked up by position on every bind, because one title holder is
            // recycled between sections.
            holder.title.text = sections.first { it.sectionedPosition == position }.title
        } else {
            base.onBindViewHolder(holder, toBasePosition(position))
        }
    }

    /**
     * Every section adds one title row, so two sections over ten base rows give 12.
     */
    override fun getItemCount(): Int = base.itemCount + sections.size

    private class SectionViewHolder(view: View, titleId: Int) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(titleId)
    }

    companion object {
        private const val SECTION_TYPE = 0
    }
}
