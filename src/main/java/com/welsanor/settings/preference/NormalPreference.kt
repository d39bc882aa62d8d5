/*
 * Re-styles the summary each time the row binds: it takes the title's colour state list and is cut
 * to one line, so a value reads like the title.
 */
package com.welsanor.settings.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

/**
 * A preference that shows a value rather than a hint: its summary is drawn in the title's colour and
 * kept on one line.
 */
class NormalPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The as? casts give null when a layout lacks the id or holds another view type.
        val title = holder.findViewById(android.R.id.title) as? TextView
        val summary = holder.findViewById(android.R.id.summary) as? TextView
        // A layout missing either view is left exactly as the base class drew it.
        if (title != null && summary != null) {
            // textColors is the whole ColorStateList, so disabled and pressed colours follow the
            // title's as well.
            summary.setTextColor(title.textColors)
            summary.maxLines = 1
        }
    }
}
