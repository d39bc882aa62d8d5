/*
 * Looks up the row's container and number text once, when the holder is created, so binding never
 * searches the view again.
 */
package unnamed

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R

/**
 * A row of the number switch sheet (layout list_view_number_adapter).
 */
class NumberViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val container: View = view.findViewById(R.id.llNumber)
    val numberText: TextView = view.findViewById(R.id.numberText)
}
