/*
 * Screen listing the groups shared with another user. onCreate inflates the layout, builds the
 * view model and an adapter that shares it, attaches a vertical list with dividers, and then sets
 * up the toolbar. If the intent carries a nonzero "USER_ID", it asks the view model to load the
 * mutual groups. The view model's groups LiveData is observed through FunctionObserver, and each
 * non-null list is handed to the adapter.
 */
package com.welsanor.messaging.v2.mutual.groups;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.messaging.R;
import com.welsanor.messaging.v2.activity.IMBaseActivity;

import java.util.List;

import androidx.recyclerview.widget.DividerItemDecoration;
import kotlin.jvm.functions.Function1;
import unnamed.Logger;
import kotlin.Unit;

public final class MutualGroupsActivity extends IMBaseActivity {
    public static final Companion Companion = new Companion();
    public Toolbar mToolbar;
    public RecyclerView recyclerView;
    public MutualGroupsViewModel viewModel;
    public MutualGroupsAdapter adapter;

    /**
     * setToolbar stores the toolbar so that getToolbar can return it to setSupportActionBar. Each
     * getSupportActionBar result is null-checked because that API may return null.
     */
    private void setupToolbar() {
        setToolbar(findViewById(R.id.mutual_group_toolbar));
        setSupportActionBar(getToolbar());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.mutual_groups));
        }
    }

    private void setupViews() {
        this.recyclerView = findViewById(R.id.mutual_groups_list);

        // The same view model instance is given to the adapter, so both work on one set of data.
        setViewModel(new MutualGroupsViewModel(this));
        this.setAdapter(new MutualGroupsAdapter(this, getViewModel()));
        getRecyclerView().setAdapter(getAdapter());
        getRecyclerView().setLayoutManager(new LinearLayoutManager(this));
        // Must follow setLayoutManager, because addDividerDecoration returns early for a view
        // without a LinearLayoutManager.
        addDividerDecoration(getRecyclerView());
    }

    /**
     * Receives the activity explicitly and returns Unit.INSTANCE as the Function1 result. A null
     * list leaves the adapter's current groups unchanged.
     */
    public static final Unit onGroupsChanged(MutualGroupsActivity activity, List groups) {
        Logger.log("observe groups %s", groups);
        if (groups != null) {
            activity.getAdapter().setGroups(groups);
        }
        return Unit.INSTANCE;
    }

    @Override
    public int getToolbarColor() {
        return R.color.colorPrimaryDark;
    }

    // Dividers are only added to lists laid out by a LinearLayoutManager.
    public final void addDividerDecoration(RecyclerView view) {
        if (!(view.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        Context context = view.getContext();
        // VERTICAL matches the default vertical orientation of the LinearLayoutManager set in
        // setupViews.
        view.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }

    public final MutualGroupsAdapter getAdapter() {
        return this.adapter;
    }

    public final Toolbar getToolbar() {
        return this.mToolbar;
    }

    public final RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    public final MutualGroupsViewModel getViewModel() {
        return this.viewModel;
    }

    public final void setAdapter(MutualGroupsAdapter mutualGroupsAdapter) {
        this.adapter = mutualGroupsAdapter;
    }

    public final void setToolbar(Toolbar toolbar) {
        this.mToolbar = toolbar;
    }

    public final void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public final void setViewModel(MutualGroupsViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_mutual_groups);
        this.setupViews();
        this.setupToolbar();

        // Both checks are needed. getLongExtra returns the default 0 when the extra is absent, and
        // 0 is treated as no user, so no load is started in that case.
        if (this.getIntent().hasExtra("USER_ID")) {
            long userId = this.getIntent().getLongExtra("USER_ID", 0L);
            if (userId != 0L) {
                this.getViewModel().loadMutualGroups(userId);
            }
        }

        // Observation starts after the load request. LiveData delivers its latest value once this
        // owner is active, so a result posted earlier is still received.
        LiveData groupsLive = this.getViewModel().getGroupsLive();
        // This activity is the lifecycle owner, so updates stop when it is destroyed.
        groupsLive.observe(this, new FunctionObserver((Function1<List, Unit>) groups ->
                onGroupsChanged(MutualGroupsActivity.this, groups)));
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
