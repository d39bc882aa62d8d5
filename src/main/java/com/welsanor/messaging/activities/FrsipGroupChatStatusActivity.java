/*
 * Abstract activity that shows a group chat status fragment under a toolbar, with the toolbar and
 * status bar colors supplied by subclasses. onCreate inflates the layout, colors the toolbar and
 * status bar, and wires the back button to finish. It then passes the launch intent's
 * "fragment_arguments" bundle into a new status fragment placed in the container. Opening and
 * closing use mirrored slide animations.
 */
package com.welsanor.messaging.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welsanor.messaging.R;
import com.welsanor.messaging.fragments.FrsipGroupChatStatusDialogFragment;

import unnamed.AppSettings;
import androidx.core.content.ContextCompat;
import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class FrsipGroupChatStatusActivity extends AppCompatActivity {

    /**
     * Single static instance; Companion declares only constructors.
     */
    public static final FrsipGroupChatStatusActivity.Companion companion = new FrsipGroupChatStatusActivity.Companion(null);

    public FrameLayout fragmentContainer;
    public TextView titleView;
    public LinearLayout mToolbar;
    public ImageView mBackButton;
    public abstract int getToolbarColor();
    public abstract int getStatusBarColor();
    public static final class Companion {
        public Companion() {
        }
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the closing transition slides the opposite way to the one set
        // in onCreate.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_group_chat_status);

        mToolbar = findViewById(R.id.toolbar);
        // getToolbarColor must return a color resource id, because ContextCompat.getColor resolves
        // it here; a raw ARGB value would not resolve.
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, getToolbarColor()));

        mBackButton = findViewById(R.id.ibBack);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onBackClick(view);
            }
        });

        AppSettings.setStatusBarColor(this, getStatusBarColor());

        this.titleView = (TextView) findViewById(R.id.tvTitle);

        this.fragmentContainer = (FrameLayout) findViewById(R.id.fragGroupChat);

        FrsipGroupChatStatusDialogFragment groupChatStatusFragment = new FrsipGroupChatStatusDialogFragment();
        Intent intent = getIntent();
        // A missing intent or extra leaves the fragment with null arguments.
        groupChatStatusFragment.setArguments(intent != null ? intent.getBundleExtra("fragment_arguments") : null);

        // Runs on every onCreate, including after recreation, so any fragment the manager restored
        // into the container is replaced by a fresh one built from the intent.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragGroupChat, (Fragment) groupChatStatusFragment).commit();
    }

    private final void onBackClick(View view) {
        finish();
    }

}
