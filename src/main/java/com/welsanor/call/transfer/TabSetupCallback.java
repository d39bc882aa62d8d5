package com.welsanor.call.transfer;

import unnamed.TransferTabListener;

/**
 * Rebuilds the transfer pager once the contacts permission DeferredTabSetup asked for is answered.
 */
public class TabSetupCallback implements TransferTabListener.TransferTabCallback {
    public final DeferredTabSetup deferredSetup;

    public TabSetupCallback(DeferredTabSetup setup) {
        this.deferredSetup = setup;
    }

    @Override
    public void onPermissionDenied() {
        // Without the contacts permission the pager keeps three pages.
        this.deferredSetup.activity.pagerAdapter = this.deferredSetup.activity.new TabPagerAdapter(this.deferredSetup.activity.getSupportFragmentManager(), 3);
        this.deferredSetup.activity.viewPager.setAdapter(this.deferredSetup.activity.pagerAdapter);
        // The tabs are rebound so they match the new adapter's pages.
        this.deferredSetup.tabLayout.setupWithViewPager(this.deferredSetup.activity.viewPager);
    }

    @Override
    public void onPermissionGranted() {
        // With it a fourth page is added, which createFragment fills with phone contacts.
        this.deferredSetup.activity.pagerAdapter = this.deferredSetup.activity.new TabPagerAdapter(this.deferredSetup.activity.getSupportFragmentManager(), 4);
        this.deferredSetup.activity.viewPager.setAdapter(this.deferredSetup.activity.pagerAdapter);
        this.deferredSetup.tabLayout.setupWithViewPager(this.deferredSetup.activity.viewPager);
    }
}
