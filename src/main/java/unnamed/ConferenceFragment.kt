/*
 * Shows the conference rooms in a RecyclerView with pull-to-refresh and forwards lifecycle and
 * user events to a ConferenceContract presenter, which pushes its results back through
 * showConferences and setRefreshing. The presenter must be set before onStart, since start is
 * called only there. Until it is set, refreshes and taps reach nothing.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.meetMe.R

/**
 * The list of conference rooms, refreshed by pulling down; a tap opens the room's details.
 * Subclasses may give the theme colour of the refresh spinner.
 */
open class ConferenceFragment : Fragment(), ConferenceAdapter.OnConferenceClickListener {

    /**
     * Nullable so the fragment can exist before its presenter; every call through it is skipped
     * while it is unset.
     */
    private var presenter: ConferenceContract? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var placeHolder: LinearLayout

    /**
     * A colour resource; 0 means the default theme colour.
     */
    open fun getThemeColorRes(): Int = 0

    fun setPresenter(presenter: ConferenceContract) {
        this.presenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_conference, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        placeHolder = view.findViewById(R.id.llPlaceHolder)
        // The resource id is turned into a colour int, because setColorSchemeColors takes colours,
        // not resource ids.
        val color = if (getThemeColorRes() == 0) R.color.defaultTheme else getThemeColorRes()
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(view.context, color))
        swipeRefreshLayout.setOnRefreshListener { presenter?.refresh() }
    }

    override fun onStart() {
        super.onStart()
        presenter?.start()
    }

    override fun onStop() {
        super.onStop()
        presenter?.stop()
    }

    fun setRefreshing(refreshing: Boolean) {
        // A call before onViewCreated is dropped instead of failing on the unset lateinit view.
        if (::swipeRefreshLayout.isInitialized) {
            swipeRefreshLayout.isRefreshing = refreshing
        }
    }

    /**
     * An empty list shows the placeholder instead.
     */
    fun showConferences(conferences: List<Conference>) {
        // Results that arrive before the view exists are dropped, not queued.
        if (!::recyclerView.isInitialized) {
            return
        }
        recyclerView.visibility = if (conferences.isEmpty()) View.GONE else View.VISIBLE
        placeHolder.visibility = if (conferences.isEmpty()) View.VISIBLE else View.GONE
        // A new adapter each time replaces the whole list rather than updating rows.
        recyclerView.adapter = ConferenceAdapter(requireContext(), conferences, this)
    }

    /**
     * Only the name is passed on, so the presenter has to find the room by its name.
     */
    override fun onConferenceClick(conferenceName: String?) {
        presenter?.openConference(conferenceName)
    }
}
