/*
 * Builds the shown text of a hotline-status system message from its first field, through a string
 * resource.
 */
package unnamed

import android.content.Context
import com.welsanor.messaging.R

/**
 * "HotlineStatus|status": the hotline's status changed.
 */
class HotlineStatusSystemMessage(context: Context, text: String) : LegacySystemMessage(context, text) {
    override fun getText(): String = context!!.getString(R.string.hotline_status_system_message, field(0))
}
