package com.welsanor.call.parking.notify;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.welsanor.call.R;
import com.google.android.material.tabs.TabLayout;

import androidx.core.content.ContextCompat;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class NotifyActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion();

    public NotifyViewModel viewModel;
    public TabLayout tabLayout;

    /**
     * Must run before setupTabs, which reads both viewModel and tabLayout.
     */
    private final void bindViews() {
        viewModel = new ViewModelProvider(this).get(NotifyViewModel.class);
        tabLayout = findViewById(R.id.tabLayout);
        viewModel.init(getApplication());
    }

    /**
     * Colors are applied before the ViewModel adds the tabs, and the listener is attached last.
     */
    public final void setupTabs() {
        // Colors for unselected/selected text
        tabLayout.setTabTextColors(
                ContextCompat.getColor(this, com.welsanor.contacts.R.color.colorPrimaryLight),
                ContextCompat.getColor(this, com.welsanor.contacts.R.color.colorPrimary)
        );

        // Selected tab underline color
        tabLayout.setSelectedTabIndicatorColor(
                ContextCompat.getColor(this, com.welsanor.contacts.R.color.colorPrimary)
        );

        // Let the ViewModel set up the tabs
        viewModel.setupTabs(tabLayout);

        // Tab selection listener
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // The search is cleared before the ViewModel handles the new tab, so the newly
            // selected tab never starts with the previous tab's query.
            @Override public void onTabSelected(TabLayout.Tab tab) {
                viewModel.clearSearch();
                viewModel.onTabSelected(NotifyActivity.this, tab);
            }

            // Only a selection reacts; unselect and reselect do nothing.
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);
        // Views and the ViewModel are bound first because setupTabs and the observer below
        // dereference them.
        bindViews();
        setupTabs();
        Function1<String, Unit> searchQueryObserver = data -> {
            if (data != null) {
                data.length();
            }
            return Unit.INSTANCE;
        };

        // Observe the search query through ObserverWrapper
        viewModel.getSearchQuery().observe(this, new ObserverWrapper(searchQueryObserver));
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
