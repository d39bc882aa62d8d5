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

    public NewRemoteChatFragment(CreateConversationViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_remote_chat_fragment, container, false);
    }

    @Override
    public void d6(Bundle savedInstanceState) {
        super.d6(savedInstanceState);
        searchBar = N5().findViewById(R.id.rlSearchBar);
        searchList = N5().findViewById(R.id.lvSearch);
        searchInput = N5().findViewById(R.id.searchText);
        searchButton = N5().findViewById(R.id.ivSearch);
        searchProgress = N5().findViewById(R.id.pbSearch);
        searchResultText = N5().findViewById(R.id.tvSearchResult);
        adapter = new RemoteContactAdapter(Y4_2(), results, this);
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

    private void runSearch(String key) {
        // Query every mapped domain except our own
        HashMap<String, String> searchListQuery = new HashMap<>();
        ArrayList<String> m_Domains = DomainManager.Companion.getMappedDomains(Y4_2());
        for (String domain : m_Domains) {
            if (!domain.equals(AccountUtils.getDomain(Y4_2()))) {
                searchListQuery.put(domain, key);
            }
        }

        RemoteContactSearch.instance.search(Y4_2(), searchListQuery, new RemoteContactSearch.SearchCallback() {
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

    public final void setLoading(boolean isLoading) {
        if (isLoading) {
            searchResultText.setText("");
        }
        searchButton.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        searchProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResultSelected(int position) {
        RemoteContact mappedContact = results.get(position);
        ConversationContact contact = new ConversationContact(mappedContact);
        contact.setRemote(!DomainManager.Companion.isLocalDomain(n7(), mappedContact.domain));
        viewModel.onContactSelected(contact);
        searchInput.setText("");
        resetResults();
    }
}
