/*
 * Message search screen that hosts a search fragment driven by a presenter, sends each edit of the
 * query box to that presenter, and opens the chosen conversation. It can also run in share mode,
 * carrying a file list or a forwarded message id from the launch intent or the saved state into
 * the conversation it opens. The presenter calls back through the listener interface to show or
 * hide the clear button and to report clicks, and handleSearchResult turns each click into an
 * intent for the subclass's conversation class. onCreate must load the share values before
 * setupSearchFragment, because the presenter's share mode is set from them.
 */
package com.welsanor.chat.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welsanor.chat.activities.RootConversationActivity;

import welsanor.com.root.R;

import java.util.ArrayList;

import unnamed.SearchResult;
import unnamed.SearchListItem;
import unnamed.SearchMessagesPresenter;
import androidx.fragment.app.FragmentTransaction;
import unnamed.SearchMessagesFragment;
import unnamed.GroupChatManager;
import unnamed.IdUtils;
import unnamed.SearchMessagesPresenterImpl;
import unnamed.CommonUtils;
import unnamed.MessageRepository;
import unnamed.SimpleSearchResult;
import unnamed.PublicGroupSearchResult;
import unnamed.ChatMessage;

public abstract class RootSearchMessagesActivity extends AppCompatActivity implements SearchMessagesPresenterImpl.Listener{

    public SearchMessagesPresenter searchPresenter;
    /**
     * Paths of the files to share; null when the screen was not opened for sharing.
     */
    public ArrayList<String> filesToShare = null;
    /**
     * Id of a message being forwarded; null outside forward mode.
     */
    public String forwardMsgId = null;
    public EditText searchEditText;
    public FrameLayout clearButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_messages);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        R0().B("");
        R0().u(true);
        // Share values are read from the launch intent and then removed from it; when a saved
        // Bundle is present, its values replace both.
        filesToShare = getIntent().getStringArrayListExtra("filesToBeShared");
        getIntent().removeExtra("filesToBeShared");
        forwardMsgId = getIntent().getStringExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID");
        getIntent().removeExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID");
        if (savedInstanceState != null) {
            filesToShare = savedInstanceState.getStringArrayList("filesToBeShared");
            forwardMsgId = savedInstanceState.getString("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID");
        }
        // Must run after the share values are settled and before the text listener below, which
        // calls the presenter that this method creates.
        setupSearchFragment();
        clearButton = (FrameLayout) findViewById(R.id.flClear);
        searchEditText = (EditText) findViewById(R.id.edtSearch);
        // The clear button starts hidden; the presenter later shows and hides it through the
        // listener callbacks.
        clearButton.setVisibility(View.INVISIBLE);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs the search on the lowercased text, so the presenter only ever
                // receives lowercase queries.
                searchPresenter.search(s.toString().toLowerCase());
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
                searchPresenter.search("");
            }
        });


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both share values are saved so that a recreated activity restores share mode; a null
        // value is stored as null.
        outState.putStringArrayList("filesToBeShared", filesToShare);
        outState.putString("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", forwardMsgId);
    }

    @Override
    public void showClearButton() {
        clearButton.setVisibility(View.VISIBLE);

    }
    @Override
    public void hideClearButton() {
        clearButton.setVisibility(View.INVISIBLE);
    }
    public final void setupSearchFragment() {
        SearchMessagesFragment searchFragment = SearchMessagesFragment.newInstance();
        searchPresenter = new SearchMessagesPresenterImpl(getApplication(), searchFragment, this);
        FragmentTransaction transaction = getSupportFragmentManager().b();
        transaction.replace(R.id.container_body, searchFragment);
        transaction.commit();
        // Share mode is on when either a file list or a forward id is present, and an empty but
        // non-null list also counts.
        searchPresenter.setShareMode(filesToShare != null || forwardMsgId != null);
    }
    public abstract Class<? extends RootConversationActivity> getConversationActivityClass();

    @Override
    public void onSearchResultClicked(SearchListItem result) {
        handleSearchResult((SearchResult) result, filesToShare);
    }

    /**
     * A null result, or any result that is neither SimpleSearchResult nor PublicGroupSearchResult,
     * is ignored. For both handled kinds the matching message, if there is one, is marked shown
     * and saved before navigation, and nothing opens when the id fails IdUtils.isValid.
     */
    public void handleSearchResult(SearchResult result, ArrayList<String> filesToBeShared) {
        if (result != null) {
        /* Handle 1-to-1 (SimpleSearchResult) */
            if (result instanceof SimpleSearchResult) {
                SimpleSearchResult simpleSearchResult = (SimpleSearchResult) result;

                //update message's shown state
                if (simpleSearchResult.message != null) {
                    simpleSearchResult.message.shown = true;
                    MessageRepository.getInstance(this).updateMessage(simpleSearchResult.message);
                }

                if (IdUtils.isValid(simpleSearchResult.otherId)) {
                    Intent i = new Intent(this, getConversationActivityClass());
                    i.putExtra("other_id", simpleSearchResult.otherId);
                    if (simpleSearchResult.message != null) {
                        // For a one-to-one result the server name comes from the message, so when
                        // there is no message no serverName extra is set.
                        i.putExtra("serverName", simpleSearchResult.message.serverName);
                        i.putExtra("msg_id", simpleSearchResult.message.messageId);
                    }
                    // An empty file list is not passed on, even though a non-null list still
                    // turned share mode on.
                    if (filesToBeShared != null && filesToBeShared.size() > 0)
                        i.putExtra("filesToBeShared", filesToBeShared);
                    if (forwardMsgId != null) {
                        i.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", forwardMsgId);
                    }

                    startActivity(i);
                }

            } else if (result instanceof PublicGroupSearchResult) { //Handle groups (PublicGroupSearchResult)
                PublicGroupSearchResult groupSearchResult = (PublicGroupSearchResult) result;

                ChatMessage msg = groupSearchResult.message;

                if (msg != null) {
                    msg.shown = true;
                    MessageRepository.getInstance(this).updateMessage(groupSearchResult.message);
                }
                if (IdUtils.isValid(groupSearchResult.groupId)) {
                    Intent i = new Intent(this, getConversationActivityClass());
                    i.putExtra("other_id", groupSearchResult.groupId);
                    i.putExtra("isMUC", true);
                    i.putExtra("serverName", groupSearchResult.serverName);
                    if (msg != null) {
                        i.putExtra("msg_id", msg.messageId);
                    }
                    // Group access is checked only in share mode. For example, a result with
                    // forwardMsgId set and no files gets the group extras plus the forward id, and
                    // it opens only if canAccessGroup succeeds; otherwise a toast is shown and
                    // nothing starts. Plain searches open the group without this check.
                    if (filesToBeShared != null && filesToBeShared.size() > 0 || forwardMsgId != null) {
                        if (filesToBeShared != null && filesToBeShared.size() > 0) {
                            i.putExtra("filesToBeShared", filesToBeShared);
                        }
                        if (forwardMsgId != null) {
                            i.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", forwardMsgId);
                        }
                        // group does not exist or user no longer in the group
                        if (!GroupChatManager.getInstance().canAccessGroup(this, groupSearchResult.groupId, groupSearchResult.serverName)) {
                            Toast.makeText(this, com.welsanor.messaging.R.string.share_to_group_no_access, Toast.LENGTH_LONG).show();
                        } else {
                            startActivity(i);
                        }
                    } else {
                        startActivity(i);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's home button hides the keyboard before going back, and the event still
        // passes on to the superclass handler.
        if (id == android.R.id.home){
            CommonUtils.hideKeyboard(this);
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
