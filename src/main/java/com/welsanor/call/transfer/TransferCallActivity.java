package com.welsanor.call.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welsanor.call.CallActions;
import com.welsanor.call.CallActivity;
import com.welsanor.call.CallManager;
import com.welsanor.call.LinphoneListener;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.R;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.contacts.picker.ContactPickerContract;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.core.Call;
import org.linphone.core.Core;

import unnamed.ActiveCallsPresenter;
import unnamed.CallHistoryPresenter;
import unnamed.ContactListView2;
import unnamed.DeviceUtils;
import unnamed.EdgeToEdgeHelper;
import unnamed.FrsipContactsPresenter;
import unnamed.IntentExtras;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.Logger;
import unnamed.AppSettings;
import unnamed.PhoneContactsPresenter;

/**
 * Picks a transfer target for the call named by the CALL_ID extra. It finishes on its own if the
 * core or that call is unavailable.
 */
public class TransferCallActivity extends CallActivity implements LinphoneListener.CallStateListener, ContactPickerContract.ContactSelectionListener {
    public Call call;
    public Core core;
    /**
     * Cleared on every deliberate exit, so onPause only calls stopOverlay while the screen is
     * being left some other way.
     */
    public boolean active = true;
    public FrameLayout loadingLayout;
    /**
     * Set only when page 0 is created, so it stays null until then.
     */
    public ActiveCallsPresenter pendingTask;
    public TabPagerAdapter pagerAdapter;
    public TransferFailureReceiver receiver = new TransferFailureReceiver();
    public int selectedIndex = 0;
    public String targetNumber = "";
    public ViewPager viewPager;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_transfer_call;
    }

    @Override
    public Class<? extends FrsipCallService> getCallServiceClass() {
        return CallManager.getInstance().getCallServiceClass();
    }

    /**
     * Closes the screen when a transfer fails. It only receives while the activity is resumed.
     */
    public class TransferFailureReceiver extends BroadcastReceiver {
        public TransferFailureReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welsanor.call.LinphoneManager.TRANSFER_CALL_FAILED")) {
                TransferCallActivity.this.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.setApplyInsetPadding(false);
        AppSettings.setStatusBarColor(this, R.color.colorPrimaryDark);
        setContentView(getLayoutResId());
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.core = LinphoneManager.getCoreIfAvailable();
        // Both early exits return before any view lookups. Later code assumes core and call are
        // non-null.
        if (this.core == null) {
            finish();
            return;
        }
        String callId = getIntent().getStringExtra("com.welsanor.call.transfer.TransferActivity.CALL_ID");
        this.call = CallActions.findCallById(this.core, callId);
        Call call2 = this.call;
        if (call2 == null) {
            finish();
            return;
        }
        showTransferTitle(call2);
        this.loadingLayout = (FrameLayout) findViewById(R.id.flLoading);
        this.viewPager = (ViewPager) findViewById(R.id.vpTransfer);
        // With a limit of 2, every page of a three-page adapter stays alive while the pager is at
        // any position.
        this.viewPager.setOffscreenPageLimit(2);
        // Starts with two or three pages. DeferredTabSetup may later replace this adapter with one
        // of three or four.
        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), DeviceUtils.isFrsipContactsEnabled() ? 3 : 2);
        this.viewPager.setAdapter(this.pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tlTransferType);
        tabLayout.setupWithViewPager(this.viewPager);
        if (DeviceUtils.isFrsipContactsEnabled()) {
            // Posted, so it runs after onCreate has returned.
            new Handler().post(new DeferredTabSetup(this, tabLayout));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The contacts picker menu appears only when the contacts tab is absent.
        if (!DeviceUtils.isFrsipContactsEnabled()) {
            getMenuInflater().inflate(R.menu.menu_transfer, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menuContacts) {
            Intent intent = new Intent(this, ((FrsipApplication) getApplication()).getMainActivityClass());
            intent.putExtra(IntentExtras.getTitleExtraKey(), getString(R.string.transfer_dialog_title));
            // Request code 6 must match the check in onActivityResult.
            startActivityForResult(intent, 6);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.active = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        LinphoneManager.addListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, new IntentFilter("com.welsanor.call.LinphoneManager.TRANSFER_CALL_FAILED"));
        // Restarts the active-calls list each time the screen comes back.
        ActiveCallsPresenter activeCallsPresenter = this.pendingTask;
        if (activeCallsPresenter != null) {
            activeCallsPresenter.start();
        }
        if (getCallService() != null) {
            getCallService().onActivityResumed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LinphoneManager.removeListener(this);
        // A failed unregister is logged rather than propagated, so the rest of onPause still runs.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException e) {
            Logger.e(e, "Failed to unregister receiver.");
        }
        if (this.active) {
            stopOverlay();
        }
    }

    public final void showTransferTitle(Call call2) {
        if (call2 == null) {
            return;
        }
        getSupportActionBar().setTitle(getString(R.string.transfer_to, new Object[]{CallManager.getDisplayName((FrsipApplication) getApplication(), call2.getRemoteAddress())}));
    }

    @Override
    public void onCallStateChanged2(Call call, Call.State state, String message) {
        // The check reads call.getState() instead of the state argument. Any change other than
        // this call ending refreshes the active-calls list.
        if (this.call == call && (call.getState() == Call.State.End || call.getState() == Call.State.Released)) {
            this.active = false;
            this.finish();
        } else {
            ActiveCallsPresenter pending = this.pendingTask;
            if (pending != null) {
                pending.start();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6 && resultCode == IntentExtras.getResultCode()) {
            String name = data.getStringExtra(IntentExtras.getNameExtraKey());
            HashMap<String, String> map = new HashMap<>();
            // A picked contact becomes a single entry with an empty label, so the dialog shows the
            // bare number.
            map.put(data.getStringExtra(IntentExtras.getNumberExtraKey()), "");
            onContactSelected(name, map, false);
        }
    }

    /**
     * When DoNotDisturb is true and transferCallId is the id of another active call, the transfer
     * joins the two calls. Otherwise (a contact, whose flag only says it may have several numbers)
     * transferCallId is only used as the title and the result name.
     */
    @Override
    public void onContactSelected(String transferCallId, Map<String, String> map, boolean DoNotDisturb) {
        String title;
        Call oldActiveCall = DoNotDisturb ? CallActions.findCallById(this.core, transferCallId) : null;
        if (oldActiveCall != null) {
            title = CallManager.getRemoteDisplayName((FrsipApplication) getApplication(), oldActiveCall);
            // The map keys are used as numbers, so the other call's username becomes a selectable
            // target.
            map.put(oldActiveCall.getRemoteAddress().getUsername(), "");
        } else {
            title = transferCallId;
        }
        // names and numbers both come from the same unchanged map, so index i refers to the same
        // entry in each. For example, "1001"→"Desk" is shown as "1001 (Desk)" and resolves to
        // "1001".
        String[] names = new String[map.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String extra = entry.getValue().isEmpty() ? "" : " (" + entry.getValue() + ")";
            names[i] = entry.getKey() + extra;
            i++;
        }
        List<String> numbers = new ArrayList<>(map.keySet());
        this.selectedIndex = 0;
        // The map must not be empty. Entry 0 is preselected, so it is the target unless the user
        // picks another.
        this.targetNumber = numbers.get(0);
        AlertDialog.Builder builder = AppSettings.createAlertDialogBuilder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(names, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TransferCallActivity.this.selectedIndex = which;
                TransferCallActivity.this.targetNumber = numbers.get(TransferCallActivity.this.selectedIndex);
            }
        });
        if (oldActiveCall != null) {
            // An effectively final copy is needed for capture by the anonymous listener.
            Call finalOldActiveCall = oldActiveCall;
            builder.setPositiveButton(R.string.button_transfer, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TransferCallActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                    TransferCallActivity.this.call.transferToAnother(finalOldActiveCall);
                }
            });
        } else {
            int btnStringRes = R.string.blind;
            // In blind-only mode a single transfer button replaces the blind/consultative pair.
            if (DeviceUtils.isBlindTransferOnly(this)) {
                btnStringRes = R.string.button_transfer;
            } else {
                builder.setNeutralButton(R.string.consultative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TransferCallActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                        // A consultative transfer is not performed here. The chosen name and
                        // number are handed back to the caller.
                        TransferCallActivity.this.finishWithResult(transferCallId, TransferCallActivity.this.targetNumber);
                    }
                });
            }
            builder.setPositiveButton(btnStringRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TransferCallActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                    Logger.logf("Transfer call Blind %s", TransferCallActivity.this.targetNumber);
                    TransferCallActivity.this.call.transfer(TransferCallActivity.this.targetNumber);
                }
            });
        }
        builder.show();
    }

    public void onTransferDialpadClicked(View view) {
        // The clicked view is hidden while the dialog is up. Every exit path, including the
        // dismiss listener, shows it again.
        view.setVisibility(View.GONE);
        AlertDialog.Builder builder = AppSettings.createAlertDialogBuilder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_transfer_editor, null);
        builder.setView(dialogView);
        EditText et_transfer_dial = (EditText) dialogView.findViewById(R.id.edtTransfer);
        et_transfer_dial.requestFocus();
        int positiveResId = R.string.blind;
        if (DeviceUtils.isBlindTransferOnly(this)) {
            positiveResId = R.string.button_transfer;
        } else {
            builder.setNeutralButton(R.string.consultative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    view.setVisibility(View.VISIBLE);
                    // An empty entry shows a toast and starts no transfer.
                    if (et_transfer_dial.getText().toString().isEmpty()) {
                        Toast.makeText(TransferCallActivity.this, R.string.transfer_no_number_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    TransferCallActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                    TransferCallActivity.this.returnNumber(et_transfer_dial.getText().toString());
                    dialog.dismiss();
                }
            });
        }
        builder.setPositiveButton(positiveResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                view.setVisibility(View.VISIBLE);
                if (et_transfer_dial.getText().toString().isEmpty()) {
                    Toast.makeText(TransferCallActivity.this, R.string.transfer_no_number_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                TransferCallActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                TransferCallActivity.this.call.transfer(et_transfer_dial.getText().toString());
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                view.setVisibility(View.VISIBLE);
            }
        });
        builder.show();
    }

    public final void returnNumber(String num) {
        // A typed number has no contact name, so the name extra is empty.
        finishWithResult("", num);
    }

    public final void finishWithResult(String transferCallId, String number) {
        // Cleared before finish so onPause skips stopOverlay.
        this.active = false;
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_FROM_CALL_ID", this.call.getCallLog().getCallId());
        resultIntent.putExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NAME", transferCallId);
        resultIntent.putExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NUMBER", number);
        // The caller receives the source call id, target name and target number with result code
        // 5.
        setResult(5, resultIntent);
        finish();
    }

    /**
     * The page order is fixed: 0 active calls, 1 call history, 2 contacts, 3 and above phone
     * contacts. createFragment and getPageTitleText must keep the same order.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public int pageCount;

        public TabPagerAdapter(FragmentManager fm, int _pageCount) {
            super(fm);
            DeviceUtils.isFrsipContactsEnabled();
            this.pageCount = _pageCount;
        }

        // Fragment shown at the given page
        @Override
        public Fragment getItem(int position) {
            return createFragment(position);
        }

        // Number of pages
        @Override
        public int getCount() {
            return this.pageCount;
        }

        private Fragment createFragment(int position) {
            ContactListView2 fragment = new ContactListView2();
            if (position == 0) {
                // Only this presenter is kept, so onResume and call-state changes can restart it.
                TransferCallActivity.this.pendingTask = new ActiveCallsPresenter(TransferCallActivity.this.getApplicationContext(), fragment, TransferCallActivity.this.core, TransferCallActivity.this.call.getCallLog().getCallId(), TransferCallActivity.this);
            } else if (position == 1) {
                new CallHistoryPresenter(TransferCallActivity.this.getApplication(), fragment, TransferCallActivity.this);
            } else if (position == 2) {
                new FrsipContactsPresenter(TransferCallActivity.this.getApplicationContext(), fragment, TransferCallActivity.this);
            } else {
                new PhoneContactsPresenter(TransferCallActivity.this.getApplicationContext(), fragment, TransferCallActivity.this);
            }
            return fragment;
        }

        // Title of the given page
        @Override
        public CharSequence getPageTitle(int position) {
            return getPageTitleText(position);
        }

        private String getPageTitleText(int position) {
            if (position == 0) {
                return TransferCallActivity.this.getString(R.string.active_calls);
            }
            if (position == 1) {
                return TransferCallActivity.this.getString(R.string.call_history);
            }
            if (position == 2) {
                return TransferCallActivity.this.getString(R.string.frsip_contacts);
            }
            return TransferCallActivity.this.getString(R.string.phone_contacts);
        }
    }
}
