/*
 * Hosts the broadcast list screen as a child fragment inside a bare FrameLayout.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.welsanor.messaging.fragments.FrsipBroadcastListFragment

/**
 * The "Broadcast message" settings page: the groups the user's broadcast messages go to, as the
 * broadcast list screen shows them (FrsipBroadcastListFragment).
 */
class BroadcastMessageSettingFragment(val viewModel: CallSettingViewModel) : Fragment() {

    /**
     * The generated id gives the child fragment a container to be added to.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = View.generateViewId() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only on first creation; after a restore the child fragment manager brings the child back
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().add(view.id, FrsipBroadcastListFragment()).commit()
        }
    }
}
