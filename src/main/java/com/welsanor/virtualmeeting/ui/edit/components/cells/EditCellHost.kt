/*
 * Shows a spinner of host entries in an edit form and turns the chosen row into a UserNumber
 * output value. The converter loads the hosts of a CallTo into OrganizerAdapter, selects either a
 * pending key or the first row, and returns the pair at the spinner's selected position.
 * setSelected selects a key at once when the adapter holds it, and otherwise keeps it in
 * pendingSelection until the converter next loads items. Rows the user picks reach updateOutValue
 * through the spinner listener.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.ui.ContentType
import com.welsanor.virtualmeeting.ui.components.UserSelectedSpinner
import unnamed.CallTo
import unnamed.Logger
import unnamed.UserNumber

/**
 * Maps CallTo input to UserNumber output through EditCellAbs, with the spinner's selected row as
 * the output.
 */
class EditCellHost @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.VirtualMeetingTheme_Detail_Cell
) : EditCellAbs<CallTo, UserNumber>(context, attrs, defStyleAttr, defStyleRes) {

    private val titleView: AppCompatTextView
    private lateinit var spinner: UserSelectedSpinner
    private val adapter = OrganizerAdapter(context)
    // Key to select once the adapter contains it
    private var pendingSelection: String? = null
    private var ignoreSelection = false

    /**
     * Only onUserItemSelected forwards a value, together with the spinner's displayed flag. The
     * plain onItemSelected and onNothingSelected callbacks are left empty.
     */
    private val itemSelectedListener = object: UserSelectedSpinner.OnUserSelectedListener {
        override fun onUserItemSelected(parent: AdapterView<*>?, view: View?, displayed: Boolean, position: Int, id: Long) {
            super.onUserItemSelected(parent, view, displayed, position, id)
            Logger.log("EditCellHost onItemSelected byUser:$displayed position:" + position + ", " + parent?.adapter?.javaClass?.simpleName)
            // pairAt yields null for a position outside the current items, so updateOutValue can
            // receive null.
            updateOutValue(adapter.pairAt(position), displayed)
        }
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
        override fun onSpinnerClick() {
            super.onSpinnerClick()
            Logger.log("EditCellHost onUserOpenedMenu")
        }
    }

    override fun getInputOutputCellConverter() = converter
    override fun setInputOutputCellConverter(converter: ((ContentType, CallTo) -> UserNumber?)?) {
        this.converter = converter
    }

    /**
     * Example: hosts {"a"→"Ann", "b"→"Bob"} with pending "b". setItems builds two rows,
     * setSelected finds index 1 and clears the pending key, and the result is UserNumber("b" to
     * "Bob"). check throws IllegalStateException for any type other than HOST.
     */
    private var converter: ((type: ContentType, input: CallTo) -> UserNumber?)? = { type, input ->
        check(type == ContentType.HOST)
        adapter.setItems(input.hosts)
        val pending = pendingSelection
        if (pending == null) {
            // Row 0 is selected, without animation, only when the new list is non-empty. With no
            // rows, pairAt gets a position outside the list and the result is null.
            if (adapter.count > 0) {
                spinner.setSelection(0, false)
            }
        } else {
            // If the pending key is still absent from the new items, it stays pending and the
            // spinner position is not changed.
            setSelected(pending)
        }
        adapter.pairAt(spinner.selectedItemPosition)
    }

    /**
     * The layout must be inflated before findViewById can resolve the title and spinner.
     */
    init {
        View.inflate(getContext(), R.layout.view_spinnercell_organizer, this)
        titleView = findViewById(R.id.tvOrganizer)
        spinner = findViewById(R.id.spinOrganizer)
        spinner.onItemSelectedListener = itemSelectedListener
        spinner.adapter = adapter
    }

    override fun setTitle(value: String?) {
        titleView.setText(value)
    }

    /**
     * onPairChanged has an empty body here, so an applied value does not move the spinner.
     */
    override fun applyValue(value: UserNumber?) {
        onPairChanged(value)
    }

    open fun onPairChanged(pair: UserNumber?) {
    }

    override fun setAllowModify(value: Boolean) {
        spinner.isEnabled = value
    }

    /**
     * A null key only clears the pending key. Example: calling setSelected("b") before any items
     * are loaded gets -1 from indexOfKey, so "b" is stored and applied by the next converter run.
     */
    fun setSelected(item: String?) {
        if (item == null) {
            pendingSelection = null
            return
        }
        val pos = adapter.indexOfKey(item)
        if (pos == -1) {
            pendingSelection = item
        } else {
            pendingSelection = null
            ignoreSelection = true
            spinner.setSelection(pos, false)
            ignoreSelection = false
        }
    }

    /**
     * Rows follow the map's insertion order, one UserNumber per entry. A null map gives an empty
     * list.
     */
    class OrganizerAdapter(val context: Context) : BaseAdapter() {
        private var items: List<UserNumber> = emptyList()

        fun setItems(map: LinkedHashMap<String, String>?) {
            items = map?.entries?.map { UserNumber(it.key to it.value) } ?: emptyList()
            notifyDataSetChanged()
        }

        /**
         * Returns the first row whose userNumber() equals the key, or -1 when none does.
         */
        fun indexOfKey(key: String): Int {
            return items.indexOfFirst { it.userNumber() == key }
        }

        /**
         * pairAt returns null for an out-of-range position, while getPair (used by getItem) throws
         * IndexOutOfBoundsException.
         */
        fun pairAt(position: Int): UserNumber? = items.getOrNull(position)
        fun getPair(position: Int): UserNumber = items[position]

        override fun getCount() = items.size
        override fun getItem(position: Int): Any = getPair(position)
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = inflateView(convertView, context)
            view.text = pairAt(position)?.displayName()
            return view
        }

        companion object {
            // Always inflates a new row; the recycled view is not reused
            private fun inflateView(convertView: View?, context: Context) =
                View.inflate(context, R.layout.virtualmeeting_spinner_dropdown_item, null) as TextView
        }
    }

}
