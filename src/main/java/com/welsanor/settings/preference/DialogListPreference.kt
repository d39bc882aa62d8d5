/*
 * A list preference chosen from a dialog whose summary is left to the screen to set.
 */
package com.welsanor.settings.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

/**
 * A list preference chosen from a dialog whose summary the screen writes itself (e.g. the chosen
 * entry with a reason), so no summary provider is set.
 */
class DialogListPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ListPreference(context, attrs) {

    init {
        // This runs after the base constructor has read the XML attributes, so any summary
        // provider set there is dropped.
        summaryProvider = null
    }
}
