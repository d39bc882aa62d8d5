/*
 * A hand-written view binding: the constructor is private, so inflate is the only way in, and
 * every property is found once, right after inflation, in the same root. Eight custom edit cells
 * carry the meeting's fields; the access code is shown in a plain image view and text view.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.ui.edit.components.cells.EditCellCallTo
import com.welsanor.virtualmeeting.ui.edit.components.cells.EditCellDateTime
import com.welsanor.virtualmeeting.ui.edit.components.cells.EditCellEditText
import com.welsanor.virtualmeeting.ui.edit.components.cells.EditCellHost
import com.welsanor.virtualmeeting.ui.edit.components.cells.EditCellSwitch

/**
 * The views of layout edit_fragment, the meeting's details page (view binding).
 */
class EditFragmentBinding private constructor(val root: View) {
    val cellTitle: EditCellEditText = root.findViewById(R.id.cellTitle)
    val cellDescription: EditCellEditText = root.findViewById(R.id.cellDescription)
    val cellCompany: EditCellEditText = root.findViewById(R.id.cellCompany)
    val cellLocation: EditCellEditText = root.findViewById(R.id.cellLocation)
    val cellCallTo: EditCellCallTo = root.findViewById(R.id.cellCallTo)
    val cellHost: EditCellHost = root.findViewById(R.id.cellHost)
    val cellDateTime: EditCellDateTime = root.findViewById(R.id.cellDateTime)
    val cellAutoDialOut: EditCellSwitch = root.findViewById(R.id.cellAutoDialOut)
    val ivAccessCode: AppCompatImageView = root.findViewById(R.id.ivAccessCode)
    val tvAccessCode: AppCompatTextView = root.findViewById(R.id.tvAccessCode)

    companion object {
        // As with LayoutInflater.inflate, passing true with a parent returns the parent, so the
        // lookups then search the whole parent rather than only the new layout.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            EditFragmentBinding(inflater.inflate(R.layout.edit_fragment, parent, attachToParent))
    }
}
