/*
 * setup wires everything once: it picks or creates the grid, fills it with five emoji categories
 * plus a trailing backspace cell, hides the container and makes the toggle flip it. Open state is
 * only the container's visibility, so isOpen, open, close and handleBackPressed need no field of
 * their own. Every tap goes through onEmojiPicked, which prefers the activity's library listeners
 * over editing input itself.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rockerhieu.emojicon.EmojiconGridFragment
import com.rockerhieu.emojicon.EmojiconsFragment
import com.rockerhieu.emojicon.emoji.Emojicon
import com.rockerhieu.emojicon.emoji.Nature
import com.rockerhieu.emojicon.emoji.Objects
import com.rockerhieu.emojicon.emoji.People
import com.rockerhieu.emojicon.emoji.Places
import com.rockerhieu.emojicon.emoji.Symbols

/**
 * The emoji keyboard of a text field: [toggle] shows and hides [container], which lists the
 * emojis in [grid] (one made inside the container when null). A tapped emoji goes to the
 * activity's OnEmojiconClickedListener (or straight into [input]); the last cell erases.
 */
class EmojiconsPresenter(
    private val activity: Activity,
    private val input: EditText,
    private val container: View,
    private var grid: RecyclerView?,
    private val toggle: View
) {

    /** Binds the toggle and fills the grid; call once the views are laid out. */
    fun setup() {
        val list = grid ?: RecyclerView(activity).also {
            (container as? ViewGroup)?.addView(
                it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            // Stored, so a second setup reuses this grid instead of adding another.
            grid = it
        }
        list.layoutManager = GridLayoutManager(activity, COLUMNS)
        list.adapter = EmojiAdapter(activity, ALL_EMOJIS) { emojicon -> onEmojiPicked(emojicon) }
        // Starts closed, whatever the layout declared.
        container.visibility = View.GONE
        toggle.setOnClickListener { if (isOpen()) close() else open() }
    }

    fun isOpen(): Boolean = container.visibility == View.VISIBLE

    fun open() {
        // AppSettings is asked to hide the soft keyboard before the grid appears.
        AppSettings.hideSoftKeyboard(activity)
        container.visibility = View.VISIBLE
    }

    fun close() {
        container.visibility = View.GONE
    }

    /** Back closes an open keyboard: true when it did (the press is used up). */
    fun handleBackPressed(): Boolean {
        // False leaves the back press to the caller's usual handling.
        if (!isOpen()) return false
        close()
        return true
    }

    private fun onEmojiPicked(emojicon: Emojicon?) {
        // Null stands for the backspace cell; the activity's backspace listener gets it with
        // toggle as the view, and otherwise EmojiconsFragment.backspace acts on input.
        if (emojicon == null) {
            val listener = activity as? EmojiconsFragment.OnEmojiconBackspaceClickedListener
            if (listener != null) listener.onEmojiconBackspaceClicked(toggle) else EmojiconsFragment.backspace(input)
            return
        }
        // An activity implementing the listener takes over insertion entirely, and input is then
        // not touched here.
        val listener = activity as? EmojiconGridFragment.OnEmojiconClickedListener
        if (listener != null) listener.onEmojiconClicked(emojicon) else EmojiconsFragment.input(input, emojicon)
    }

    /** The emojis, then a null cell: backspace. */
    private class EmojiAdapter(
        private val context: Context,
        private val emojis: List<Emojicon>,
        private val onPicked: (Emojicon?) -> Unit
    ) : RecyclerView.Adapter<EmojiAdapter.Holder>() {

        class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = TextView(context)
            view.gravity = Gravity.CENTER
            view.textSize = 24f
            /**
             * PADDING is in raw pixels, while the text size of 24 is in sp.
             */
            view.setPadding(0, PADDING, 0, PADDING)
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // With n emojis, position n is out of range and yields null, which is the backspace
            // cell.
            val emojicon = emojis.getOrNull(position)
            holder.view.text = emojicon?.emoji ?: BACKSPACE
            // Reset on every bind because holders are recycled across positions.
            holder.view.setOnClickListener { onPicked(emojicon) }
        }

        /**
         * One extra cell for backspace.
         */
        override fun getItemCount(): Int = emojis.size + 1
    }

    companion object {
        private const val COLUMNS = 8
        private const val PADDING = 12
        private const val BACKSPACE = "\u232B"

        /**
         * Built on first use and shared by all presenters; the category order fixes the grid
         * order.
         */
        private val ALL_EMOJIS: List<Emojicon> by lazy {
            listOf(People.DATA, Nature.DATA, Objects.DATA, Places.DATA, Symbols.DATA).flatMap { it.asList() }
        }
    }
}
