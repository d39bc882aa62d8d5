/*
 * Generic host activity that builds a fragment from a class name given in the launch intent and
 * places it in the window's content view. It reads the name, an arguments bundle and an optional
 * tag from the intent extras. If the name is missing or empty, it finishes with RESULT_CANCELED
 * instead.
 */
package com.welsanor.messaging.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.Logger;

public final class FrsipSingleFragmentActivity extends AppCompatActivity {

    public static final FrsipSingleFragmentActivity.Companion companion = new FrsipSingleFragmentActivity.Companion(null);

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String fragmentName = intent != null ? intent.getStringExtra("fragment_name") : null;

        Intent intent2 = getIntent();
        Bundle fragmentArguments = intent2 != null ? intent2.getBundleExtra("fragment_arguments") : null;

        Intent intent3 = getIntent();
        String fragmentTag = intent3 != null ? intent3.getStringExtra("fragment_tag") : null;

        // The tag falls back to the fragment name, so a launch with only "fragment_name" can still
        // be found by that name.
        if (fragmentTag == null) {
            fragmentTag = fragmentName;
        }

        // A null or empty name cannot be instantiated, so the activity finishes with RESULT_CANCELED
        // instead.
        if (fragmentName != null && fragmentName.length() != 0) {
            // The name must be a fully qualified Fragment class name that this class loader can
            // load.
            Fragment fragment = this.getSupportFragmentManager().getFragmentFactory().instantiate(this.getClassLoader(), fragmentName);
            fragment.setArguments(fragmentArguments);
            // Uses android.R.id.content as the container, so no layout is set for this activity.
            this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, fragmentTag).commit();

        } else {
            Logger.error("Unable to instantiate fragment, empty fragment name");
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
    }
}
