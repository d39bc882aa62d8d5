/*
 * Holds the toolbar and frame of the group status screen, each looked up once on the root that
 * inflate builds without a parent.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.welsanor.messaging.R

/**
 * The views of layout activity_group_status (view binding).
 */
class ActivityGroupStatusBinding private constructor(val root: View) {
    @JvmField
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)

    @JvmField
    val flParent: FrameLayout = root.findViewById(R.id.flParent)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityGroupStatusBinding(inflater.inflate(R.layout.activity_group_status, null, false))
    }
}
