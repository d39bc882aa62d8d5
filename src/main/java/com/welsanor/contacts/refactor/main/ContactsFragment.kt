/*
 * Hosts a contact list fragment under a search box, and both share one view model. The view model
 * is created lazily through a ViewModelProvider scoped to this fragment, with the repository taken
 * from Koin's global context. onCreate installs a child FragmentFactory, so every
 * ContactListFragment gets that same instance, whether onViewCreated adds it or the system
 * re-creates it from saved state. Each edit of the search box is passed to the view model straight
 * away.
 */
package com.welsanor.contacts.refactor.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.welsanor.contacts.R
import com.welsanor.contacts.refactor.data.source.ContactsRepository
import com.welsanor.contacts.refactor.list.ContactListFragment
import com.welsanor.contacts.refactor.list.ContactListViewModel
import org.koin.core.context.GlobalContext
import unnamed.IntentExtras
import unnamed.SearchQuery

/**
 * The main screen's contacts tab: the contact list over the signed-in user's contacts, searched by
 * the text typed above it. The list's view model belongs to this tab, so it outlives a re-created
 * list. When the main screen is opened with a title (IntentExtras) to choose a contact, a tapped
 * contact is handed back to the opener.
 */
class ContactsFragment : Fragment() {

    /**
     * ViewModelProvider keeps one instance in this fragment's ViewModelStore, so the factory runs
     * only on first access. Later accesses, including after a configuration change, get the stored
     * model.
     */
    private val viewModel: ContactListViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ContactListViewModel(GlobalContext.get().get<ContactsRepository>()) as T
        })[ContactListViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before the state is restored, so a list the system re-creates gets its view model.
        childFragmentManager.fragmentFactory = object : FragmentFactory() {
            // Only ContactListFragment needs a constructor argument. Every other class name falls
            // back to the default no-argument instantiation.
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className == ContactListFragment::class.java.name) ContactListFragment(viewModel)
                else super.instantiate(classLoader, className)
        }
        super.onCreate(savedInstanceState)
        // A chooser listener is set only when the activity's intent carries the title extra.
        // Without the extra, none is set here.
        if (requireActivity().intent.hasExtra(IntentExtras.getTitleKey())) {
            viewModel.setChooserListener(IntentExtras.handBackTo(requireActivity()))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_contacts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<EditText>(R.id.searchText).doAfterTextChanged {
            val text = it.toString().trim()
            // Text that is only whitespace trims to empty and clears the search instead of
            // querying. For example, "  ann " becomes the query "ann".
            if (text.isEmpty()) viewModel.resetSearch() else viewModel.applySearch(SearchQuery(text))
        }
        // A list already in the container (restored by the system through the factory above) is
        // kept. Adding one only when none is found keeps a second copy from being stacked over it.
        if (childFragmentManager.findFragmentById(R.id.contactListContainer) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.contactListContainer, ContactListFragment(viewModel))
                .commit()
        }
    }
}
