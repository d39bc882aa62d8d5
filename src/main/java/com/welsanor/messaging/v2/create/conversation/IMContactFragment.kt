/*
 * Hosts the contact search list for starting a conversation and links it to the activity-scoped
 * CreateConversationViewModel. Search text goes into the view model as a keyword, and changes to
 * contacts or selection trigger a full redraw of the adapter. A fragment result from the
 * number-switch dialog writes the chosen extension into the contact at the returned position. Row
 * clicks are forwarded to the view model, and the search text is cleared when the add-new row was
 * picked.
 */
package com.welsanor.messaging.v2.create.conversation

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welsanor.messaging.R
import unnamed.ViewModelFactoryProvider

class IMContactFragment : Fragment(), IMContactAdapter.OnItemClickListener {

    /**
     * activityViewModels scopes this instance to the activity, so other fragments there share the
     * same contacts and selection.
     */
    val viewModel: CreateConversationViewModel by activityViewModels {
        ViewModelFactoryProvider.getFactory(activity?.application!!)
    }

    private lateinit var textInput: EditText
    private lateinit var mListViewContacts: RecyclerView
    private lateinit var mAdapter: IMContactAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_new_local_chat_fragment_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews(view)
        observeViewModel()

        // The result keys must match those used by NumberSwitchBottomSheetDialog; the contact is
        // changed in place, so the adapter is redrawn by hand.
        setFragmentResultListener(
            "com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.RESULT"
        ) { _, bundle ->
            val position = bundle.getInt("com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.POSITION_KEY")
            val selectedExtension =
                bundle.getString("com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.SELECTED_EXTENSION_KEY")
            val extensionType =
                bundle.getString("com.welsanor.messaging.v2.NumberSwitchBottomSheetDialog.SELECTED_EXTENSION_TYPE_KEY")

            viewModel.contactsLive.value?.get(position)?.setExtension(extensionType, selectedExtension)
            mAdapter.notifyDataSetChanged()
        }
    }

    fun initViews(view: View) {
        textInput = view.findViewById(R.id.searchText)
        mListViewContacts = view.findViewById(R.id.lvSearch)
        // The activity is passed rather than a plain context because the adapter casts it to
        // FragmentActivity to show the number dialog.
        mAdapter = IMContactAdapter(requireActivity(), viewModel)
        mListViewContacts.adapter = mAdapter
        mListViewContacts.layoutManager = LinearLayoutManager(requireContext())
        mAdapter.setOnItemClickListener(this)

        textInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Each edit, including a deletion down to empty, pushes the full current text as the
            // keyword.
            override fun afterTextChanged(s: Editable) {
                viewModel.setSearchKeyword(s.toString())
            }
        })
    }

    fun observeViewModel() {
        viewModel.contactsLive.observe(viewLifecycleOwner) { contacts ->
            mAdapter.notifyDataSetChanged()
        }
        viewModel.selectedContacts.observe(viewLifecycleOwner) { selectedContacts ->
            mAdapter.notifyDataSetChanged()
        }
        // A tab change resets the search; clearing text that is not already empty also fires
        // afterTextChanged, which sets the empty keyword a second time.
        viewModel.tabTypeLive.observe(viewLifecycleOwner) { tabType ->
            viewModel.setSearchKeyword("")
            textInput.text.clear()
        }
    }

    override fun onItemClick(view: View, position: Int) {
        // The view model handles the click first; the contact is then read back from the live list
        // at the same position to decide whether to reset the search.
        viewModel.onContactClicked(position)
        // Clear search input if add new contact was clicked
        val contact = viewModel.contactsLive.value?.get(position)
        if (contact?.isAddNew == true) {
            viewModel.setSearchKeyword("")
            textInput.text.clear()
        }
    }
}
