/*
 * Shows the blocked-numbers layout under a toolbar whose up arrow closes the screen, both through
 * the toolbar's navigation click and through the home menu item.
 */
package com.welsanor.blockage;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import welsanor.com.root.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Activity to allow the user to see his blocked numbers list.
 */
public final class BlockListActivity extends AppCompatActivity {


    /**
     * The view argument is ignored; the method only finishes the given activity.
     */
    public static final void finishFromNavigation(BlockListActivity activity, View view) {
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_block_list);
        // The toolbar id comes from another package's R class, so the layout must hold a view with
        // that id; otherwise the listener call below throws on null.
        Toolbar toolbar = (Toolbar) this.findViewById(com.welsanor.meetMe.R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(view -> finishFromNavigation(this, view));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }



}
