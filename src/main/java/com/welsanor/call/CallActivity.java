/*
 * Base screen for calls that keeps one headless call fragment and binds to a call service on every
 * resume, unbinding it on pause. The bound service is stored in a CallViewModel, so getCallService
 * returns null until the connection arrives and after it drops; the overlay helpers check for
 * that. Subclasses name the service class and can react once the service connects. The fragment is
 * found by tag after recreation, so a restored fragment is reused rather than added twice.
 */
package com.welsanor.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;

import org.linphone.core.Call;

import unnamed.AppSettings;
import unnamed.CallViewModel;
import unnamed.ContactPickerFragment;
import unnamed.DeviceUtils;
import unnamed.EdgeToEdgeHelper;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger;
import unnamed.TransferTabListener;

/**
 * class that will hold the call fragment and connect the activity with the service.
 */
public abstract class CallActivity extends FrsipBaseActivity {


    public final CallActivity.CallServiceConnection serviceConnection = new CallActivity.CallServiceConnection();
    public CallViewModel viewModel;
    public ContactPickerFragment callFragment;
    /**
     * True only between a successful bindService in onResume and the unbind in onPause; a failed
     * bind leaves it false, so onPause skips unbinding.
     */
    public boolean bound;
    // FLAG_SHOW_WHEN_LOCKED | FLAG_TURN_SCREEN_ON | FLAG_DISMISS_KEYGUARD
    public final int windowFlags;

    public CallActivity() {
        windowFlags = 6815744;
    }

    public FrsipCallService getCallService() {
        return this.viewModel.getCallService();
    }

    public TransferTabListener getCallFragment() {
        return this.callFragment;
    }

    public final void stopOverlay() {
        // Does nothing without the overlay permission or a connected service.
        if (Settings.canDrawOverlays(this)) {
            FrsipCallService callService = this.getCallService();
            if (callService != null) {
                callService.showCallOverlay();
            }
        }

    }

    public final void startOverlay(Call call, boolean show) {
        // The call argument is only null-checked; the overlay call depends on the flag alone.
        Intrinsics.checkNotNullParameter(call, "call");
        if (Settings.canDrawOverlays(this)) {
            FrsipCallService callService = this.getCallService();
            if (callService != null) {
                callService.showCallOverlay(show);
            }
        }

    }

    public void onCallServiceConnected() {
    }

    public abstract Class<? extends FrsipCallService> getCallServiceClass();

    private void showCallFragment() {
        ContactPickerFragment.Companion companion = ContactPickerFragment.Companion;
        ContactPickerFragment fragment = companion.newInstance();
        // Added without a container, so the fragment owns no view in this layout; the tag lets
        // onCreate find it again after recreation.
        this.getSupportFragmentManager().beginTransaction().add(fragment, companion.getFragmentTag()).commit();
        this.callFragment = fragment;
    }

    /**
     * Overridable, so subclasses can change or skip the window flags.
     */
    public void applyWindowFlags() {
        this.getWindow().addFlags(this.windowFlags);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.setApplyInsetPadding(false);
        this.applyWindowFlags();
        Fragment restored = this.getSupportFragmentManager().findFragmentByTag(ContactPickerFragment.Companion.getFragmentTag());
        if (restored instanceof ContactPickerFragment) {
            this.callFragment = (ContactPickerFragment) restored;
        } else {
            this.showCallFragment();
        }
        // Created after the fragment setup and before onResume binds, so the connection callbacks
        // below find it set.
        this.viewModel = new ViewModelProvider(this).get(CallViewModel.class);
    }

    public static final void notifyFragmentVisible(CallActivity activity) {
        // The full-screen permission (8) is asked only by the healthcare build or when the alarm
        // (BMS) is licensed, as the main screen does.
        if (!DeviceUtils.isHealthCare()) {
            Context applicationContext = activity.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            if (!AppSettings.isBmsLicensed(applicationContext)) {
                return;
            }
        }

        ContactPickerFragment fragment = activity.callFragment;
        if (fragment != null) {
            // Visible asks for permission 8 and hidden asks for 6 through the same fragment call;
            // nothing happens while the fragment field is still null.
            fragment.requestPermission(8, null);
        }

    }

    public static final void notifyFragmentHidden(CallActivity activity) {
        ContactPickerFragment fragment = activity.callFragment;
        if (fragment != null) {
            fragment.requestPermission(6, null);
        }

    }

    public void scheduleFragmentVisible() {
        // Posts to the calling thread's looper, so the notification runs after the current message
        // finishes rather than inline.
        new Handler().post(() -> notifyFragmentVisible(this));
    }

    public void scheduleFragmentHidden() {
        new Handler().post(() -> notifyFragmentHidden(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A volume key the call manager handles is consumed here; any other key goes to the
        // default handling.
        return LinphoneManager.getInstance().handleVolumeKey(keyCode) ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.bound) {
            // Unbinding on every pause drops the service connection whenever the screen leaves the
            // foreground.
            this.unbindService(this.serviceConnection);
            this.bound = false;
            Logger.log("service unbinded");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding also creates the service if needed. It is rebound on every resume.
        this.bound = this.bindService(new Intent(this, this.getCallServiceClass()), this.serviceConnection, Context.BIND_AUTO_CREATE);
        Logger.log("binding service " + this.bound);
    }

    public final class CallServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(service, "service");
            CallViewModel viewModel = CallActivity.this.viewModel;
            if (viewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            }

            // The cast assumes the binder is the service's LocalBinder, which holds for a local
            // bind; any other binder throws ClassCastException.
            FrsipCallService.LocalBinder binder = (FrsipCallService.LocalBinder) service;
            viewModel.setCallService(binder.getService());
            // The service is stored first so removeCallView runs on it, and the subclass hook then
            // sees a connected service. The call view is removed only when the app reports it has
            // started.
            if (AppSettings.isAppStarted()) {
                CallViewModel currentViewModel = CallActivity.this.viewModel;
                if (currentViewModel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("viewModel");
                }

                FrsipCallService callService = currentViewModel.getCallService();
                if (callService != null) {
                    callService.removeCallView();
                }
            }

            CallActivity.this.onCallServiceConnected();
            Logger.logEvent("* * * service connected * * *");
            Logger.logEvent("* * * service binded    * * *");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Intrinsics.checkNotNullParameter(name, "name");
            CallViewModel viewModel = CallActivity.this.viewModel;
            if (viewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("viewModel");
            }

            // The bound flag is left as it is, so onPause still unbinds after an unexpected
            // disconnect.
            viewModel.clearCallService();
            Logger.logEvent("* * * service disconnected * * *");
            Logger.logEvent("* * * service unbinded    * * *");
        }
    }

}
