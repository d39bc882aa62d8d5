/*
 * Holds the two TabLayouts of the create-conversation screen, each found once by id on the root
 * that inflate creates. inflate is the only way to build the binding, and it inflates the layout
 * without a parent.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import com.google.android.material.tabs.TabLayout
import com.welsanor.messaging.R

/**
 * The views of layout activity_create_conversation (view binding).
 */
class ActivityCreateConversationBinding private constructor(val root: View) {
    val tlServers: TabLayout = root.findViewById(R.id.tlServers)
    val tlContacts: TabLayout = root.findViewById(R.id.tlContacts)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityCreateConversationBinding(inflater.inflate(R.layout.activity_create_conversation, null, false))
    }
}
