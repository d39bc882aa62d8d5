/*
 * Looks up optional views by overridable ids once the fragment's view exists, keeps the ones it
 * finds in lateinit fields, and routes every scroll event into one overridable hook. Subclasses
 * change ids or the spinner colour by overriding the properties, then call setLoading, showList
 * and showEmpty as their data arrives. These helpers skip any view the layout lacks, except the
 * list, which showList and showEmpty both need.
 */
package unnamed

import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.frsiplibrary.R

/**
 * Base of the app's list screens: finds the list, its empty text and its pull-to-refresh layout
 * in the fragment's view (when the layout has them), shows either the list or the empty text,
 * shows the refresh spinner while loading and reports scrolling of the list to onListScrolled
 * (for paging).
 */
abstract class BaseFragment : Fragment() {
    /**
     * Override these ids when a layout names its views differently; they are read once, in
     * onViewCreated.
     */
    open val listId: Int
        get() = android.R.id.list

    open val emptyViewId: Int
        get() = android.R.id.empty

    open val refreshLayoutId: Int
        get() = R.id.refresh_layout

    /**
     * Colour of the refresh spinner; 0 keeps the default.
     */
    open val colorRes: Int
        get() = 0

    /**
     * Each field is set only when the layout has a view with the matching id; the helpers check
     * isInitialized before touching the refresh layout or the empty text.
     */
    lateinit var listView: ListView
    lateinit var emptyText: TextView
    lateinit var refreshLayout: SwipeRefreshLayout

    /**
     * Holds the last state from onScrollStateChanged, so onScroll, which carries no state, can
     * still report it; it starts as idle.
     */
    private var scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // findViewById gives null for an absent id, which leaves the field uninitialized.
        view.findViewById<SwipeRefreshLayout>(refreshLayoutId)?.let {
            refreshLayout = it
            if (colorRes != 0) it.setColorSchemeColors(ContextCompat.getColor(view.context, colorRes))
        }
        view.findViewById<TextView>(emptyViewId)?.let { emptyText = it }
        view.findViewById<ListView>(listId)?.let { list ->
            listView = list
            list.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, state: Int) {
                    scrollState = state
                    // A state change reports positions read from the list itself, e.g. first
                    // visible 20, 10 children and 50 items in total.
                    onListScrolled(state, view.firstVisiblePosition, view.childCount, view.count)
                }

                override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                    onListScrolled(scrollState, firstVisibleItem, visibleItemCount, totalItemCount)
                }
            })
        }
    }

    /**
     * Told of every scroll of the list; a paged list fetches its next page here.
     */
    open fun onListScrolled(scrollState: Int, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}

    fun setLoading(loading: Boolean) {
        if (this::refreshLayout.isInitialized) refreshLayout.isRefreshing = loading
    }

    /**
     * Needs listView; on a layout without the list this throws
     * UninitializedPropertyAccessException.
     */
    fun showList() {
        listView.visibility = View.VISIBLE
        if (this::emptyText.isInitialized) emptyText.visibility = View.GONE
    }

    fun showEmpty() {
        listView.visibility = View.GONE
        if (this::emptyText.isInitialized) emptyText.visibility = View.VISIBLE
    }
}
