/*
 * Activity that shows the group chat status fragment under a toolbar built with view binding,
 * titled and with an up button. Companion.start packs a server name, room id and message id into a
 * bundle and launches the activity with it. onCreate then hands that bundle to the fragment.
 */
package com.welsanor.messaging.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.welsanor.messaging.R;
import com.welsanor.messaging.fragments.FrsipGroupChatStatusDialogFragment;

import unnamed.ActivityGroupStatusBinding;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class GroupStatusActivity extends AppCompatActivity {

    public static final Companion companion = new Companion(null);

    /**
     * Kept after onCreate so the inflated views stay reachable.
     */
    public ActivityGroupStatusBinding binding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityGroupStatusBinding inflate = ActivityGroupStatusBinding.inflate(getLayoutInflater());
        binding = inflate;
        setContentView(inflate.getRoot());

        // The bound toolbar becomes the support action bar, so the title and up arrow set below
        // appear on it.
        setSupportActionBar(inflate.toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(getString(R.string.group_chat_status_activity_title));
        }
        ActionBar supportActionBar2 = getSupportActionBar();
        if (supportActionBar2 != null) {
            supportActionBar2.setDisplayHomeAsUpEnabled(true);
        }

        FrsipGroupChatStatusDialogFragment fragment = new FrsipGroupChatStatusDialogFragment();
        Intent intent = getIntent();
        // A missing intent or extra leaves the fragment with null arguments.
        fragment.setArguments(intent != null ? intent.getBundleExtra("fragment_arguments") : null);

        // Replaces whatever flParent holds on every onCreate, including after recreation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flParent, fragment)
                .commit();
    }

    @Override // androidx.appcompat.app.AppCompatActivity
    public boolean onOptionsItemSelected(MenuItem item) {
        // For this item, back handling runs and the superclass result is still returned.
        if (item.getItemId() == 16908332) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        /**
         * clazz is the activity to launch; the bundle is stored under the "fragment_arguments" key
         * that onCreate reads.
         */
        public final <T extends GroupStatusActivity> void start(Activity host, Class<T> clazz, String serverName, String roomId, String messageId) {

            Intent intent = new Intent(host, clazz);

            Bundle bundle = FrsipGroupChatStatusDialogFragment.Companion.newInstance(serverName, roomId, messageId);
            intent.putExtra("fragment_arguments", bundle);
            // Started from the host with no extra flags, so it joins the host's task.
            host.startActivity(intent);
        }
    }
}
