/*
 * Lets the user pick a contact from a searchable list and hands the chosen one back to the calling
 * activity. The presenter must be given through setPresenter before onViewCreated, because
 * onViewCreated calls start on it and the search box calls search on it. onCreateView starts
 * loading contacts and registers this fragment with the loader. The presenter then pushes results
 * into showContacts, which fills the shared adapter. A tap on a contact finishes the host activity
 * with RESULT_OK and the contact attached.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.virtualmeeting.R
import com.welsanor.virtualmeeting.data.contacts.BaseContact

class ContactSearchFragment : BaseMvpFragment(), ContactSearchView {
    /**
     * Set only by setPresenter; onViewCreated and the query listener both read it.
     */
    private lateinit var mPresenter: ContactSearchPresenter
    lateinit var mRecyclerView: RecyclerView
    lateinit var mToolbar: Toolbar
    /**
     * Created on first access, whether that comes from onViewCreated or from showContacts, so both
     * use the same adapter.
     */
    val adapterLazy by lazy {
        createAdapter()
    }

    /**
     * A tap on a contact goes through onContactSelected to returnContactResult.
     */
    private fun createAdapter() = ContactAdapter(object : OnContactClickListener {
        override fun onContactClick(contact: BaseContact) {
            onContactSelected(contact)
        }
    })

    private fun onContactSelected(contact: BaseContact) {
        returnContactResult(contact)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecyclerView = view.findViewById(R.id.recyclerView)
        // A vertical list that is not reversed, so the first contact is at the top.
        mRecyclerView.layoutManager = LinearLayoutManager(mRecyclerView.context, RecyclerView.VERTICAL, false)
        mRecyclerView.adapter = adapterLazy
        mRecyclerView.addItemDecoration(DividerItemDecoration(appContext(), RecyclerView.VERTICAL))

        mToolbar = view.findViewById(R.id.toolbar)
        setupToolbar(mToolbar)
        // Both calls use a safe call, so they are skipped when actionBar() returns null.
        actionBar()?.title = getString(R.string.vm_select_a_contact)
        actionBar()?.setDisplayHomeAsUpEnabled(true)
        // Started only after the list and toolbar are set up.
        mPresenter.start()
    }

    override fun showContacts(contacts: MutableList<BaseContact>) {
        adapterLazy.setContacts(contacts)
    }

    private fun returnContactResult(contact: BaseContact) {
        requireActivity().apply {
            // The caller receives RESULT_OK with the contact under the key
            // "bundle_contact_parcelable"; finish() then closes the host activity.
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra("bundle_contact_parcelable", contact)
            })
            finish()
        }
    }

    override fun setPresenter(presenter: ContactSearchPresenter) {
        this.mPresenter = presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the search field never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.virtual_meeting_contact_search_menu, menu)

        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView
        searchView.queryHint = searchView.context.getString(R.string.vm_search_contact)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Every text change starts a search, including clearing the field to "". Returning
            // false keeps the default handling.
            override fun onQueryTextChange(query: String): Boolean {
                Logger.debug("onQueryTextChange: $query")
                mPresenter.search(query)
                return false
            }

            // A submit adds nothing, because results already follow each change.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Loading starts each time the view is created, and register links the loader to this
        // fragment.
        val frsipContactLoader = FrsipContactLoader.loadContacts(appContext())
        FrsipContactLoader.register(this, frsipContactLoader)
        return inflater.inflate(R.layout.frag_contact_search_list, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow acts like a back press, and the item is still passed on to super.
            android.R.id.home -> {
                activity?.onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
