/*
 * Colours a screen's toolbar and status bar from colour resource ids that a subclass supplies, and
 * closes the screen on the up arrow. A subclass calls setUpToolbar once it has its toolbar view,
 * and that call reads the three abstract getters through color(). Making the toolbar the support
 * action bar is what sends its up arrow to onOptionsItemSelected.
 */
package com.welsanor.settings;

import android.os.Build;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;

/**
 * Base of the numbering-plan screens: each app gives its colours (resource ids), and the toolbar,
 * its title and the status bar are drawn in them. The toolbar's up arrow closes the screen.
 */
public abstract class SettingsThemedActivity extends FrsipBaseActivity {

    /**
     * Returns a colour resource id, not a colour value; setUpToolbar resolves it through color().
     */
    public abstract int getPrimaryColor();

    public abstract int getPrimaryDarkColor();

    public abstract int getTitleTextColor();

    public int color(int colorRes) {
        return ContextCompat.getColor(this, colorRes);
    }

    /**
     * Makes the toolbar the action bar, with the title and an up arrow, in the app's colours.
     */
    public void setUpToolbar(Toolbar toolbar, CharSequence title) {
        toolbar.setBackgroundColor(color(getPrimaryColor()));
        toolbar.setTitleTextColor(color(getTitleTextColor()));
        // The title and up arrow are set on the action bar that exists only after this call, so
        // this step must come first.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // setStatusBarColor exists only from API 21; older devices keep their status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color(getPrimaryDarkColor()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
