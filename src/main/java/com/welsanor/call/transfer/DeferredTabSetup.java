package com.welsanor.call.transfer;

import com.google.android.material.tabs.TabLayout;

/**
 * Runs after onCreate to ask, through the call fragment, for the contacts permission (5) the phone
 * contacts tab needs.
 */
public class DeferredTabSetup implements Runnable {
    public final TransferCallActivity activity;
    public final TabLayout tabLayout;

    public DeferredTabSetup(TransferCallActivity activity2, TabLayout tabLayout2) {
        this.activity = activity2;
        this.tabLayout = tabLayout2;
    }

    @Override
    public void run() {
        // With no call fragment, the pager keeps the adapter set in onCreate.
        if (this.activity.getCallFragment() == null) {
            return;
        }
        this.activity.getCallFragment().requestPermission(5, new TabSetupCallback(this));
    }
}
