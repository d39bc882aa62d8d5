/*
 * Shows the details of a one-to-one conversation. onCreate reads the contact's jid from the
 * launching intent and closes the screen when it is missing or empty. It makes the back button
 * finish, and on first creation it adds the subclass's presenter to detailsContainer with the jid
 * as arguments.
 */
package com.welsanor.messaging.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welsanor.messaging.R;

import unnamed.ConversationDetailsPresenter;

/**
 * Abstract base for the details screen of a one-to-one conversation. The contact is named by the
 * extra "com.welsanor.messaging.application.MessagingApplication.JID"; the subclass supplies the
 * presenter fragment that shows it.
 */
public abstract class FrsipOneToOneDetailPageActivity extends AppCompatActivity {

    public static final String EXTRA_JID = "com.welsanor.messaging.application.MessagingApplication.JID";

    /**
     * Set in onCreate before the presenter is made; left null or empty when the screen closes
     * early.
     */
    public String jid;

    public abstract ConversationDetailsPresenter createConversationDetailsPresenter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_to_one_detail_page);

        jid = getIntent().getStringExtra(EXTRA_JID);
        // Without a contact there is nothing to show.
        if (jid == null || jid.isEmpty()) {
            finish();
            // Returning stops setup, so no listener or fragment is added to a screen that is
            // finishing.
            return;
        }

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // After a recreation the fragment manager has already restored the presenter.
        Fragment existing = getSupportFragmentManager().findFragmentById(R.id.detailsContainer);
        if (existing == null) {
            ConversationDetailsPresenter presenter = createConversationDetailsPresenter();
            // The arguments are attached before the commit, so the presenter has the jid from its
            // own creation onward.
            presenter.setArguments(ConversationDetailsPresenter.arguments(jid));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.detailsContainer, presenter)
                    .commit();
        }
    }
}
