/*
 * Runs a search screen: each edit of the search field is pushed to SearchViewModel, and its
 * LiveData results come back into this activity. Chat results and message results are kept apart,
 * joined as chats then messages, and handed to a results adapter that a SectionedAdapter wraps
 * with header rows. The conversation-ID extra picks the adapter type and drops the headers. A
 * forward-message ID or shared files stop message results from being observed. onCreate must set
 * hasConversationId before initViews and read the shared files before observeViewModel, because
 * both later steps depend on those values.
 */
package com.welsanor.messaging.v2.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welsanor.messaging.R
import com.welsanor.messaging.v2.data.ConversationDetails
import com.welsanor.messaging.v2.message.list.MessageListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.core.content.ContextCompat
import unnamed.ConversationSearchResultsAdapter
import unnamed.SearchResultsAdapter
import unnamed.SectionedAdapter
import unnamed.ViewModelFactoryProvider

class SearchActivity : AppCompatActivity() {

    /* -------------------------------------------------
       Constants
    ------------------------------------------------- */

    companion object {
        /**
         * Key for a Long extra. Whether the extra is present sets hasConversationId, and its
         * value, or NO_ID when it is absent, becomes viewModel.selectedId.
         */
        val CONVERSATION_ID_EXTRA = "CONVERSATION_ID"
    }

    /* -------------------------------------------------
       State & Config
       ------------------------------------------------- */

    private var hasConversationId = false

    /** Files passed in for sharing */
    private var filesToBeShared: ArrayList<String>? = null

    /** ID of the message being forwarded (empty if none) */
    private val forwardMsgId: String by lazy {
        // The extra is read lazily, and a missing one becomes "", so an empty string is the "not
        // forwarding" test used by shouldObserveMessages and by the click listener.
        intent.getStringExtra(
            "com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID"
        ) ?: ""
    }

    /** Whether messages should be searched (hidden when forwarding or sharing) */
    private val shouldObserveMessages: Boolean
        get() = forwardMsgId.isEmpty() && filesToBeShared.isNullOrEmpty()

    /* -------------------------------------------------
       UI Components
       ------------------------------------------------- */

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchEditText: EditText
    private lateinit var clearButton: FrameLayout
    private lateinit var emptyView: TextView

    /* -------------------------------------------------
       Adapters & Data
       ------------------------------------------------- */

    private lateinit var mAdapter: SearchResultsAdapter
    private lateinit var mSectionedAdapter: SectionedAdapter

    /**
     * Backs the adapter's positions as chats followed by messages. For example, 2 chats and 3
     * messages put the chats at 0–1 and the messages at 2–4, and the click listener indexes this
     * list directly.
     */
    private var conversations: List<ConversationDetails> = emptyList()
    private var messages: List<ConversationDetails> = emptyList()
    private var chats: List<ConversationDetails> = emptyList()
    /**
     * The last query emitted by the view model. It decides between showing results and the
     * no-results message, and it fills that message's text.
     */
    private var query: String = ""

    /* -------------------------------------------------
       ViewModel
       ------------------------------------------------- */

    private val viewModel by viewModels<SearchViewModel> {
        ViewModelFactoryProvider.getFactory(application)
    }

    /* -------------------------------------------------
       Helpers
    ------------------------------------------------- */

    private fun observeViewModel() {
        // Observe search query
        viewModel.query.observe(this) { newQuery ->
            query = newQuery
        }

        // Observe chat results
        viewModel.mergedResults.observe(this) { results ->
            chats = results
            // Either source may emit first, so the combined list is rebuilt from the latest of
            // each. The other side keeps its last value, which starts as an empty list.
            conversations = chats + messages
            updateResults()
        }

        // Observe message search (only if allowed)
        if (shouldObserveMessages) {
            // This is registered once in onCreate, so shouldObserveMessages is checked only then.
            // Shared files or a forward ID present at launch mean message results never reach this
            // screen.
            viewModel.results.observe(this) { msgs ->
                messages = msgs
                conversations = chats + messages
                updateResults()
            }
        }

        // Pass the conversation to search in (if any)
        viewModel.selectedId = intent.getLongExtra(
            CONVERSATION_ID_EXTRA,
            SearchViewModel.NO_ID
        )
    }

    private fun updateResults() {

        // An empty query with no results still takes this branch and shows an empty list rather
        // than the no-results message. Only a non-empty query with zero combined results falls to
        // the else branch.
        if (conversations.isNotEmpty() || query.isEmpty()) {

            // Hide chats when conversation-specific search is active
            if (viewModel.selectedId != SearchViewModel.NO_ID) {
                // Chats are cleared here and conversations keeps only the messages. The
                // size passed to the adapter and the messages header offset both become 0.
                chats = emptyList()
                conversations = messages
            }

            // Inject data into adapter
            mAdapter.updateAndNotify(conversations, chats.size, query)

            // Build section headers
            val sections = mutableListOf<SectionedAdapter.Section>()

            // Headers are left out whenever the activity was opened with the conversation-ID
            // extra. The chats header sits at item offset 0.
            if (chats.isNotEmpty() && !hasConversationId) {
                sections += SectionedAdapter.Section(0, getString(R.string.button_chat))
            }

            if (messages.isNotEmpty() && !hasConversationId) {
                // The messages header is placed at offset chats.size. With 2 chats it appears just
                // before item index 2, the first message.
                sections += SectionedAdapter.Section(
                    chats.size,
                    getString(R.string.messages)
                )
            }

            // Each update builds a fresh SectionedAdapter around the same mAdapter and swaps it
            // into the RecyclerView, instead of changing the sections of the existing one.
            mSectionedAdapter = SectionedAdapter(
                this,
                R.layout.search_result_section_row_v2,
                R.id.tvSectionTitle,
                mAdapter
            ).apply { setSections(sections.toTypedArray()) }

            recyclerView.adapter = mSectionedAdapter

            showResults()

        } else {
            // No results found
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            // The current query is inserted into the formatted no-results string.
            emptyView.text = getString(R.string.no_results_found, query)
            setLoadingIndicator(false)
        }
    }

    /** Opens the selected conversation */
    private val itemClickListener: (View, Int) -> Unit = { _, position ->

        val conversation = conversations[position]

        val intent = Intent(this, MessageListActivity::class.java).apply {
            // The click position is used directly as an index into conversations, the same list
            // last passed to mAdapter.updateAndNotify.
            putExtra("conversation_detail", conversation)
            putExtra("launched_from_search", true)
            putExtra(
                "com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID",
                forwardMsgId
            )
            putExtra("filesToBeShared", filesToBeShared)
        }

        startActivity(intent)

        // If forwarding, close search immediately
        if (forwardMsgId.isNotEmpty()) {
            // When forwarding, search closes after launching the message list. Otherwise it stays
            // on the back stack.
            finish()
        }
    }

    private fun setLoadingIndicator(active: Boolean) {
        // The call dispatches through Dispatchers.Main on the activity's lifecycleScope, so the
        // spinner changes after the current callback returns and not once the scope is cancelled.
        lifecycleScope.launch(Dispatchers.Main) {
            swipeRefreshLayout.isRefreshing = active
        }
    }

    private fun setUpToolbar(toolbar: Toolbar) {
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The navigation button finishes the activity instead of relying on a parent activity for
        // up navigation.
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun showResults() {
        recyclerView.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        setLoadingIndicator(false)
    }

    /* -------------------------------------------------
       UI setup
    ------------------------------------------------- */

    private fun initViews() {

        clearButton = findViewById(R.id.flClear)
        searchEditText = findViewById(R.id.edtSearch)
        emptyView = findViewById(R.id.tvNoSearchResults)

        // Clear button wipes the search field
        clearButton.setOnClickListener { searchEditText.setText("") }

        // The field takes focus as the screen opens.
        searchEditText.requestFocus()

        searchEditText.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(
                s: CharSequence, start: Int, count: Int, after: Int
            ) = Unit

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {

                // Show / hide clear button
                clearButton.visibility =
                    if (s.isNotEmpty()) View.VISIBLE else View.GONE

                // Reset UI when text is cleared
                if (s.isEmpty()) {
                    // Clearing the text hides both the list and the empty view. afterTextChanged
                    // still follows and sends "" to the view model.
                    emptyView.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                // Each edit, including clearing, turns the spinner on. Only updateResults turns it
                // off again, through showResults or its no-results branch.
                setLoadingIndicator(true)
                viewModel.updateQuery(text)
            }
        })

        // SwipeRefreshLayout (disabled, used only as a loading indicator)
        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.srlSearch).apply {

            setColorSchemeColors(
                ContextCompat.getColor(this@SearchActivity, R.color.login_bg),
                ContextCompat.getColor(this@SearchActivity, R.color.login_bg),
                ContextCompat.getColor(this@SearchActivity, R.color.login_bg)
            )

            // Disabling the layout blocks the pull gesture, so isRefreshing changes only through
            // setLoadingIndicator.
            isEnabled = false
        }

        // hasConversationId must already be set here, which onCreate does before calling
        // initViews. It selects the conversation-scoped adapter.
        mAdapter = if (hasConversationId)
            ConversationSearchResultsAdapter(this).apply {
                setOnItemClickListener(itemClickListener)
            }
        else
            SearchResultsAdapter(this).apply {
                setOnItemClickListener(itemClickListener)
            }

        // RecyclerView setup
        recyclerView = findViewById<RecyclerView>(R.id.rv_search_list).apply {
            layoutManager = LinearLayoutManager(this@SearchActivity)
            addItemDecoration(
                DividerItemDecoration(
                    this@SearchActivity,
                    DividerItemDecoration.VERTICAL
                )
            )
        }
    }

    /* -------------------------------------------------
       Lifecycle
       ------------------------------------------------- */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_messages_v2)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setUpToolbar(toolbar)

        viewModel.populateNames()

        // Check if opened from a conversation context
        hasConversationId = intent.hasExtra(CONVERSATION_ID_EXTRA)

        initViews()
        // This must run before observeViewModel, whose shouldObserveMessages check reads
        // filesToBeShared.
        readFilesToBeShared()
        observeViewModel()
    }

    /** Reads shared files passed into this activity */
    private fun readFilesToBeShared() {
        filesToBeShared = intent.getStringArrayListExtra("filesToBeShared")
    }

    /** Hide keyboard when leaving the screen */
    override fun onStop() {
        super.onStop()

        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // The keyboard is hidden only when the input method is active and a focused view has a
        // window token. Otherwise nothing happens.
        if (imm.isActive) {
            currentFocus?.windowToken?.let {
                imm.hideSoftInputFromWindow(
                    it,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
        }
    }
}
