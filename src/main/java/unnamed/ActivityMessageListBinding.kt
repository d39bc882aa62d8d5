/*
 * Two bindings serve the conversation screen: ActivityMessageListBinding covers the whole layout
 * and LayoutSendMessageBinding covers its input bar. The outer binding finds the bar's root by the
 * id sendLayout and wraps it. The bar's views are then reached as sendLayout.ivSend and so on.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.welsanor.messaging.R

/**
 * The views of layout activity_message_list (view binding).
 */
class ActivityMessageListBinding private constructor(val root: View) {
    /**
     * The view with the id sendLayout becomes the root of the input bar binding, so that binding's
     * lookups search only below this view.
     */
    val sendLayout = LayoutSendMessageBinding(root.findViewById(R.id.sendLayout))
    val emojiconsLayout: LinearLayout = root.findViewById(R.id.emojicons_layout)
    val listMessages: RecyclerView = root.findViewById(R.id.listMessages)
    val fabScrollToBottom: FloatingActionButton = root.findViewById(R.id.fabScrollToBottom)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMessageListBinding(inflater.inflate(R.layout.activity_message_list, null, false))
    }
}

/**
 * The views of layout layout_send_message, the input bar of a conversation (view binding).
 */
class LayoutSendMessageBinding(val root: View) {
    /**
     * Unlike the activity bindings, this class has a public constructor that takes a root already
     * in a tree, so any view holding these ids can be wrapped.
     */
    val flAttachment: FrameLayout = root.findViewById(R.id.flAttachment)
    val ivAttachment: ImageView = root.findViewById(R.id.ivAttachment)
    val ivEmoticon: ImageView = root.findViewById(R.id.ivEmoticon)
    val flRecordAudio: FrameLayout = root.findViewById(R.id.flRecordAudio)
    val ivRecordAudio: ImageView = root.findViewById(R.id.ivRecordAudio)
    val tvAudioTimer: TextView = root.findViewById(R.id.tvAudioTimer)
    val tvAudioRecordingInstruction: TextView = root.findViewById(R.id.tvAudioRecordingInstruction)
    val ivSend: ImageView = root.findViewById(R.id.ivSend)
}
