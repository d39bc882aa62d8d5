/*
 * Supplies the app-specific pieces that RootService asks for: its own class, three notification
 * icons for the good, checking and bad states, the main activity to open, and the delegate it
 * works through. Each override returns a fixed value, except createServiceDelegate, which builds a
 * new MobileServiceDelegate on each call.
 */
package com.welsanor.frsipmobile.services;

import com.welsanor.frsipMobile.R;
import com.welsanor.frsipmobile.activities.MainActivity;

import org.linphone.RootMainActivity;
import org.linphone.RootService;

import unnamed.MobileServiceDelegate;
import unnamed.ServiceDelegate;

/**
 * Root service for the mobile app.
 */
public class WelsanorMobileService extends RootService {

    @Override
    public Class<? extends RootService> getServiceClass() {
        // WelsanorMobileJobService returns this same class, so the two must stay in step.
        return WelsanorMobileService.class;
    }

    @Override
    public int getNotificationIconGood() {
        return R.drawable.ic_stat_notification_icon_good;
    }

    @Override
    public int getNotificationIconChecking() {
        return R.drawable.ic_stat_notification_icon_checking;
    }

    @Override
    public int getNotificationIconBad() {
        return R.drawable.ic_stat_notification_icon_bad;
    }

    @Override
    public Class<? extends RootMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public ServiceDelegate createServiceDelegate() {
        // Built with the application context rather than the service instance.
        return new MobileServiceDelegate(getApplicationContext());
    }
}
