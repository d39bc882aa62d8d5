package com.welsanor.call.parking.notify;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.lifecycle.ViewModelProvider;

import com.welsanor.call.R;
import com.welsanor.contacts.refactor.data.source.ContactsRepository;
import com.welsanor.contacts.refactor.list.ContactListFragment;
import com.welsanor.contacts.refactor.list.ContactListViewModel;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.google.android.material.tabs.TabLayout;

import androidx.core.content.ContextCompat;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import unnamed.IntentExtras;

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

    /**
     * A contact list for the selected tab, below the tabs: the tab's action sets where its
     * contacts come from, and a chosen contact is handed back to the caller.
     */
    public final void showContactList(Function1<ContactListViewModel, Unit> tabAction) {
        ContactListViewModel listViewModel = newListViewModel();
        tabAction.invoke(listViewModel);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flNotifyList, new ContactListFragment(listViewModel))
                .commit();
    }

    private ContactListViewModel newListViewModel() {
        return new ContactListViewModel(ContactsRepository.create((FrsipApplication) getApplication(), getApplication()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A list the system re-creates gets a view model of its own.
        getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @NonNull
            @Override
            public Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className) {
                return className.equals(ContactListFragment.class.getName())
                        ? new ContactListFragment(newListViewModel()) : super.instantiate(classLoader, className);
            }
        });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);
        // Views and the ViewModel are bound first because setupTabs and the observer below
        // dereference them.
        bindViews();
        viewModel.setContactFilter(IntentExtras.handBackTo(this));
        setupTabs();
        viewModel.getTabActions().observe(this, event -> {
            Function1<ContactListViewModel, Unit> action = event.getContentIfNotHandled();
            if (action != null) {
                showContactList(action);
            }
        });
        // Adding the first tab selects it, which shows its list.
        viewModel.getVisibleTabs().observe(this, tabs -> {
            for (TabLayout.Tab tab : tabs) {
                tabLayout.addTab(tab);
            }
        });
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
