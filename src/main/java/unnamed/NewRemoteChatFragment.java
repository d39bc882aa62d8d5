/*
 * Searches contacts on every mapped domain except the account's own, and lets the user pick one to
 * start a conversation. The search button clears old results, shows progress and sends one query
 * per domain. Each non-empty RemoteContact answer is appended to the results list that the adapter
 * shares. A picked row comes back through RemoteContactAdapter.Listener, is converted to a Room
 * marked remote or local, and goes to the view model.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welsanor.messaging.R;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.v2.create.conversation.CreateConversationViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class NewRemoteChatFragment extends Fragment implements RemoteContactAdapter.Listener {
    public ListView searchList;
    public RelativeLayout searchBar;
    public EditText searchInput;
    public RemoteContactAdapter adapter;
    public ImageView searchButton;
    public ProgressBar searchProgress;
    public TextView searchResultText;
    public ArrayList<RemoteContact> results = new ArrayList<>();

    public CreateConversationViewModel viewModel;

    /**
     * A fragment needs a public no-argument constructor for recreation; created this way,
     * viewModel stays null and selections are not forwarded.
     */
    public NewRemoteChatFragment() {
    }

    public NewRemoteChatFragment(CreateConversationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_remote_chat_fragment, container, false);
    }

    /**
     * Views are bound here, after onCreateView, so setLoading and resetResults must not run before
     * this.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        searchBar = requireView().findViewById(R.id.rlSearchBar);
        searchList = requireView().findViewById(R.id.lvSearch);
        searchInput = requireView().findViewById(R.id.searchText);
        searchButton = requireView().findViewById(R.id.ivSearch);
        searchProgress = requireView().findViewById(R.id.pbSearch);
        searchResultText = requireView().findViewById(R.id.tvSearchResult);
        // The adapter shares the results list, so changes to that list appear after
        // notifyDataSetChanged.
        adapter = new RemoteContactAdapter(getActivity(), results, this);
        // With no results the list shows searchResultText, which onNoResult fills.
        searchList.setEmptyView(searchResultText);
        searchList.setAdapter(adapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                resetResults();
                runSearch(searchInput.getText().toString());
            }
        });
    }

    /**
     * Builds a map from domain to search term: mapped domains a, b and the own domain give {a:
     * key, b: key}. Every answer ends the loading state, and an answer with no contacts adds
     * nothing.
     */
    private void runSearch(String key) {
        // Query every mapped domain except our own
        HashMap<String, String> searchListQuery = new HashMap<>();
        ArrayList<String> m_Domains = DomainManager.Companion.getMappedDomains(getActivity());
        for (String domain : m_Domains) {
            if (!domain.equals(AccountUtils.getDomain(getActivity()))) {
                searchListQuery.put(domain, key);
            }
        }

        RemoteContactSearch.instance.search(getActivity(), searchListQuery, new RemoteContactSearch.SearchCallback() {
            @Override
            public void onNoResult(String noResultMsg) {
                setLoading(false);
                searchResultText.setText(noResultMsg);
            }

            @Override
            public void onResult(RemoteContact result) {
                setLoading(false);
                if (!result.contacts.isEmpty()) {
                    results.add(result);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public final void resetResults() {
        results.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Starting a search blanks the result text so an earlier no-result message does not remain;
     * the button and the progress bar swap visibility.
     */
    public final void setLoading(boolean isLoading) {
        if (isLoading) {
            searchResultText.setText("");
        }
        searchButton.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        searchProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * position indexes the same results list the adapter shows. After the contact is forwarded,
     * the input and the results are cleared for a new search.
     */
    @Override
    public void onResultSelected(int position) {
        RemoteContact mappedContact = results.get(position);
        Room contact = mappedContact.toRoom(requireContext());
        contact.setRemote(!DomainManager.Companion.isLocalDomain(requireContext(), mappedContact.domain));
        if (viewModel != null) {
            viewModel.onContactSelected(contact);
        }
        searchInput.setText("");
        resetResults();
    }
}
