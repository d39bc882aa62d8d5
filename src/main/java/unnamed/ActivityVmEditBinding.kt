/*
 * Holds the views of the vm edit screen: toolbar, tab strip, paged container and refresh layout.
 * Each is found once by id on the root that inflate creates.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.ui.components.SwipeLockableViewPager

/**
 * The views of layout activity_vm_edit (view binding).
 */
class ActivityVmEditBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val tabLayout: TabLayout = root.findViewById(R.id.tabLayout)
    val container: SwipeLockableViewPager = root.findViewById(R.id.container)
    val refreshLayout: SwipeRefreshLayout = root.findViewById(R.id.refreshLayout)

    companion object {
        // Inflates without a parent, so the caller attaches root itself. The binding keeps no
        // state beyond these four references.
        fun inflate(inflater: LayoutInflater) = ActivityVmEditBinding(inflater.inflate(R.layout.activity_vm_edit, null, false))
    }
}
