/*
 * Shows the greetings from the activity's shared view model in a list and passes pull-to-refresh
 * on to it. Three LiveData feed the screen. The list builds the adapter on its first delivery and
 * updates it after that. The refreshing flag drives the spinner, and one-shot messages are shown
 * as toasts.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.call.R
import com.welsanor.call.voicemail.GreetingsAdapter
import com.welsanor.call.voicemail.GreetingsViewModel
import com.welsanor.call.voicemail.VoiceMailActivity

/**
 * The greetings tab of the voicemail screen: one row per greeting type, pull to reload. It shares
 * the activity's GreetingsViewModel, which also serves the activity's audio picker.
 */
class GreetingsFragment : Fragment() {

    private var adapter: GreetingsAdapter? = null
    lateinit var viewModel: GreetingsViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.voicemail_fragment_greetings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cast to VoiceMailActivity, so this fragment only works when hosted there; anywhere else
        // it throws ClassCastException.
        viewModel = (activity as VoiceMailActivity).greetingsViewModel

        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.addItemDecoration(ListDividerDecoration(recyclerView.context, R.drawable.line_divider))
        val swipeRefreshLayout: SwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener { viewModel.refresh() }

        viewModel.greetings.observe(viewLifecycleOwner) { list ->
            val current = adapter
            // The adapter is built only once a list arrives, and built anew after each view
            // recreation because onDestroyView clears it. It therefore never stays tied to a
            // destroyed RecyclerView.
            if (current == null) {
                adapter = GreetingsAdapter(requireContext(), list, viewModel)
                recyclerView.adapter = adapter
            } else {
                current.updateGreetings(list)
            }
        }
        // A null value counts as not refreshing.
        viewModel.refreshing.observe(viewLifecycleOwner) { refreshing ->
            swipeRefreshLayout.isRefreshing = refreshing == true
        }
        viewModel.message.observe(viewLifecycleOwner) { message ->
            if (!message.isNullOrEmpty()) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                // Clearing the message stops it from toasting again when LiveData replays its last
                // value to a recreated view. The empty check then skips the cleared value.
                viewModel.message.value = ""
            }
        }
    }

    override fun onDestroyView() {
        // a recording still running is dropped with its partial file
        adapter?.cancelRecording()
        adapter = null
        super.onDestroyView()
    }
}
