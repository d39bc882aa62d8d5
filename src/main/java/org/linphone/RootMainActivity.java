/*
 * Runs the app's main screen as an abstract activity: a tab menu over one fragment container, or
 * two on tablets, while subclasses supply fragments, activity classes, account details and
 * resource ids. Navigation flows from showFragment into switchFragment, which guards unsaved
 * status or time-slot edits with a dialog, builds the fragment, and places it via
 * replaceMainFragment or addSecondaryFragment, updating the shared currentFragment, selectedMenu
 * and activeFragment. Linphone callbacks and local broadcasts refresh badges, status icons and
 * dialogs through the main-thread handler. onCreate redirects logged-out users to the splash
 * screen; onResume rebinds tab views, registers receivers that onPause removes, and starts sync
 * and checks.
 */
package org.linphone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.welsanor.blockage.BlockListActivity;
import com.welsanor.call.CallActions;
import com.welsanor.call.CallManager;
import com.welsanor.call.FrsipCallScreenActivity;
import com.welsanor.call.LinphoneListener;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.healthcare.activities.FrsipWebActivity;
import com.welsanor.call.maker.CallMaker;
import com.welsanor.call.parking.CallParkingManager;
import com.welsanor.call.parking.notify.NotifyActivity;
import com.welsanor.contacts.refactor.edit.ContactEditorActivity;
import com.welsanor.contacts.refactor.fetch.FetchContacts;
import com.welsanor.contacts.refactor.main.ContactsFragment;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.network.ApiClient;
import com.welsanor.frsiplibrary.network.NetworkManager;
import com.welsanor.frsiplibrary.notification.SendNotification;
import com.welsanor.frsiplibrary.presence.PresenceHelper;
import com.welsanor.frsiplibrary.presence.State;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.frsipmobile.csd.history.announcement.AnnoucementHistoryFragment;
import com.welsanor.history.v2.fragment.FrsipHistoryFragment;
import com.welsanor.messaging.activities.MessagingBaseActivity;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.messaging.v2.conversation.list.ConversationListFragment;
import com.welsanor.messaging.v2.migration.MessageMigration;
import com.welsanor.pushtotalk.fragments.TalkFragment;
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;
import com.welsanor.settings.diagnose.DiagnoseActivity;
import com.welsanor.settings.network.http.CallWaitingClient;
import com.welsanor.settings.v2.RootSettingsCategoryActivity;
import com.welsanor.settings.v2.SettingsFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import welsanor.com.root.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.setup.RootChangePasswordActivity;
import org.linphone.setup.RootLoginActivity;

import unnamed.ActivityTracker;
import unnamed.BaseFragment;
import unnamed.AlarmHistoryRepository;
import unnamed.AnnouncementHistoryFragment;
import unnamed.AnnouncementHistory;
import unnamed.AppSession;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.CallDetailFragment;
import unnamed.CallRecord;
import unnamed.ChatMessageManager;
import androidx.core.content.ContextCompat;
import unnamed.ConfirmDialog;
import unnamed.ContactInfo;
import unnamed.DialerFragment;
import unnamed.DisplayUtils;
import unnamed.EdgeToEdgeHelper;
import unnamed.ExitPolicy;
import unnamed.DeviceUtils;
import unnamed.FeatureFlags;
import unnamed.Contact;
import unnamed.ImageChooserManager;
import unnamed.IntentExtras;
import unnamed.KeypadController;
import unnamed.LinkedContactsSyncer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.Logger;
import unnamed.MainViewModel;
import unnamed.MissedCallNotificationManager;
import unnamed.NetworkUtils;
import unnamed.NotificationSetup;
import unnamed.ContactPickerFragment;
import unnamed.TransferTabListener;
import unnamed.PermissionUtils;
import unnamed.PhonebookLookup;
import unnamed.PttMessageCounter;
import unnamed.RequestManager;
import unnamed.ScheduleRepository;
import unnamed.SecretCodeChecker;
import unnamed.SettingsContract;
import unnamed.Status;
import unnamed.StatusFragment;
import unnamed.StatusStepsFragment;
import unnamed.TimeSlot;
import unnamed.TimeSlotEditorFragment;
import unnamed.TimeSlotStore;
import unnamed.ToastUtils;
import androidx.lifecycle.Observer;

public abstract class RootMainActivity extends
        MessagingBaseActivity
        implements LinphoneListener.CallStateListener,
        LinphoneListener,
        SettingsContract.SettingsCallback,
        KeypadController.NavigationListener,
        LinphoneListener.RegistrationListener {
    /**
     * Seconds in one day (24 × 60 × 60 = 86,400); addAccountWithSync hands it to
     * ContentResolver.addPeriodicSync, which takes its period in seconds, so the contacts account
     * syncs roughly daily.
     */
    public static final Integer syncIntervalSeconds = 86400;
    /**
     * Top-level screens; DiscardChangesListener checks membership to decide whether a tablet needs
     * the switch repeated. The double-brace initializer builds an anonymous ArrayList subclass,
     * and the list is public and mutable.
     */
    public static final ArrayList<FragmentsAvailable> mainFragments = new ArrayList<FragmentsAvailable>() {
        {
            add(FragmentsAvailable.ABOUT);
            add(FragmentsAvailable.CHAT);
            add(FragmentsAvailable.SETTINGS);
            add(FragmentsAvailable.DIALER);
            add(FragmentsAvailable.CONTACTS);
            add(FragmentsAvailable.HISTORY);
        }
    };

    /**
     * Last SIP registration state seen. Starts at None, is seeded from LinphoneManager in
     * onCreate, and is rewritten by onRegistrationStateChanged and by DozeModeReceiver2 when the
     * device leaves doze; the connection-status and registration-icon updates read it.
     */
    public RegistrationState registrationState = RegistrationState.None;
    /**
     * Id of the screen last placed. replaceMainFragment, addSecondaryFragment and
     * setCurrentFragment write it; onLeft, onRight, onBackPressed, openChat and the detail methods
     * branch on it, and onSaveInstanceState stores its name. The switches in onLeft and onRight
     * and the animation check in placement dereference it, so it must be set before key navigation
     * or an animated switch.
     */
    public FragmentsAvailable currentFragment;
    public View statusView;
    public ImageView messageStatusImage, callStatusImage;
    public View loaderView;
    /**
     * Application object cached in onCreate; refresh() is called on it at the end of both onPause
     * and onResume.
     */
    public ActivityTracker rootApplicationRef;
    /**
     * Created when the activity is constructed, on the main thread, so everything posted here runs
     * on the UI thread; showToast, the badge methods and onRegistrationStateChanged use it to
     * reach views from callbacks.
     */
    public final Handler handler = new Handler();
    /**
     * Receives onActivityResult data for request codes 294 and 291 when the result is RESULT_OK;
     * set through setActivityResultListener.
     */
    public ImageChooserManager activityResultListener;
    /**
     * Latest dialer and contacts fragment instances; dialerFragment is also handed to
     * KeypadController in onKeyUp as a DialerFragment.
     */
    public Fragment dialerFragment, contactsFragment;
    /**
     * Fragment built by the last switchFragment; the unsaved-change checks inspect its type, so it
     * is still the outgoing screen when the next switch begins.
     */
    public Fragment activeFragment;
    /**
     * Fragment last put into the main container by replaceMainFragment; addSecondaryFragment does
     * not update it.
     */
    public Fragment displayedFragment;
    /**
     * Headless fragment that runs the runtime permission requests here; setupPermissionFragment
     * sets it at the start of onCreate, before checkEchoCalibration, openCallDetail or the posted
     * permission batch can use it.
     */
    public ContactPickerFragment permissionFragment;
    public MainViewModel viewModel;
    /**
     * Created once, lazily, by the message-migration observer, then shown or dismissed as
     * migration starts and stops.
     */
    public Snackbar migrationSnackbar;
    /**
     * True from onNewIntent until the next onPause.
     */
    public boolean hasNewIntent;

    public LinearLayout secondaryContainer, screenLayout;
    public View chatTabIndicator, contactsTabIndicator, dialerTabIndicator, settingsTabIndicator, historyTabIndicator;
    public ImageView chatTabIcon, contactsTabIcon, dialerTabIcon, settingsTabIcon, historyTabIcon;
    public TextView contactsTabLabel, dialerTabLabel, chatTabLabel, settingsTabLabel, historyTabLabel,
            chatTabTextLabel, connectionStatusText;
    public LinearLayout mainMenuLayout;
    public TextView pttUnreadCountText, missedCallsText, missedChatsText;
    /**
     * Local-broadcast receivers; onResume registers each with its action filter. All but
     * callParkingReceiver and unregisterDeviceReceiver are unregistered in onPause; those two stay
     * registered until onDestroy.
     */
    public ChatReceiver chatReceiver = new ChatReceiver();
    public LoginFinishedReceiver loginFinishedReceiver = new LoginFinishedReceiver();
    public RegisterDeviceReceiver registerDeviceReceiver = new RegisterDeviceReceiver();
    public DozeModeReceiver2 dozeModeReceiver = new DozeModeReceiver2();
    public MissedPttReceiver missedPttReceiver = new MissedPttReceiver();
    public PttUiReceiver pttUiReceiver = new PttUiReceiver();
    public NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    public MessageReadReceiver messageReadReceiver = new MessageReadReceiver();
    public XmppStateReceiver xmppStateReceiver = new XmppStateReceiver();
    public FetchingMessagesReceiver fetchingMessagesReceiver = new FetchingMessagesReceiver();
    public NoPttGroupReceiver noPttGroupReceiver = new NoPttGroupReceiver();
    public CallParkingReceiver callParkingReceiver = new CallParkingReceiver();
    public RelativeLayout chatMenuLayout, talkMenuLayout, aboutMenuLayout, settingsMenuLayout,
            dialerMenuLayout, contactsMenuLayout, historyMenuLayout, completeChatLayout;
    /**
     * Tab the user last chose; for the dialer tab its tag decides between Dialpad and Talk. Saved
     * by name in onSaveInstanceState; on restore, ordinal 3 (Settings, the fourth Menu constant)
     * reopens settings.
     */
    public Menu selectedMenu = Menu.Dialpad;
    /**
     * Target id recorded by switchFragment before it builds the fragment, and by onCreate for the
     * first screen.
     */
    public FragmentsAvailable requestedFragment;
    /**
     * Set in readAnimationPrefs from the enable_linphone_friends boolean resource; true when that
     * resource is false.
     */
    public boolean linphoneFriendsDisabled = true;
    public boolean isResumed = true;
    /**
     * Display rotation given to the core in onCreate, after 90 and 270 are swapped.
     */
    public int lastRotation = -1;
    public boolean isTabletDisplay = true;
    /**
     * Missed-call count without voicemail, recorded by showMissedCallsBadge; refreshMissedCalls
     * redraws the badge from it.
     */
    public int missedCallCount;
    /**
     * Number waiting to be dialled; the empty string means none. handleDialIntent and
     * handleDeepLinkNumber fill it; it is dialled and cleared at once when CallManager reports
     * calls are possible, or later by onRegistrationStateChanged once registration reaches Ok.
     */
    public String pendingNumber = "";
    /**
     * Whether pendingNumber goes out as a video call; handleDeepLinkNumber can set it true,
     * handleDialIntent resets it to false, and callPendingNumber clears it after dialling.
     */
    public boolean pendingVideoCall;
    /**
     * Allows the empty-phonebook prompt in onResume. It starts true and both onPause and the
     * prompt itself clear it, so the prompt can appear at most once per activity instance, on the
     * first resume.
     */
    public boolean shouldCheckPhonebook = true;
    /**
     * Set when the user answers Yes or No in an unsaved-changes dialog so the navigation that
     * follows passes through switchFragment without the dialog again; Cancel resets it.
     */
    public boolean isSavingChanges;
    public boolean discardedChanges;
    public boolean isLoggingOut = false;
    public boolean isSyncing = false;
    public TabLayout pushToTalkTabs;
    /**
     * True when the disable_animations resource is set or the animation preference is off (its
     * default), as computed by readAnimationPrefs; it suppresses slide transitions and badge
     * bounces.
     */
    public boolean animationsDisabled = false;
    public UnregisterDeviceReceiver unregisterDeviceReceiver = new UnregisterDeviceReceiver();

    /**
     * Posted by refreshUnreadBadge: shows the chat screen and marks its tab; on tablets the switch
     * is repeated unless a ConfirmDialog is open.
     */
    public Runnable showChatRunnable = new Runnable() {
        @Override
        public void run() {
            showFragment(FragmentsAvailable.CHAT, null);
            chatMenuLayout.setSelected(true);
            if (isTablet() && !ConfirmDialog.isOpen) {
                showFragment(FragmentsAvailable.CHAT, null);
                chatMenuLayout.setSelected(true);
            }
        }
    };
    /**
     * Output devices in use before showEchoCalibrationDialog moved sound to the speaker;
     * restoreAudioDevices puts them back.
     */
    public AudioDevice savedOutputDevice;
    public AudioDevice savedDefaultOutputDevice;
    /**
     * Added to the core by startEchoCalibration. While the core reports InProgress it only makes
     * sure a progress dialog exists; any other status goes to handleEchoCalibrationResult, which
     * removes this listener again.
     */
    public CoreListenerStub echoCalibrationListener = new CoreListenerStub() {
        @Override public void onEcCalibrationResult(Core l, EcCalibratorStatus status, int delayMs) {
            if (status == EcCalibratorStatus.InProgress) {
                if (echoProgressDialog == null) {
                    showEchoPerformingDialog();
                }
                return;
            }
            handleEchoCalibrationResult(status, delayMs);
        }
    };
    /**
     * Progress dialog for calibration; showEchoPerformingDialog assigns a new one on each call and
     * handleEchoCalibrationResult dismisses the current one.
     */
    public Dialog echoProgressDialog = null;
    public View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            openHistory();
        }
    };
    public View.OnClickListener contactsClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            selectedMenu = Menu.Contacts;
            showFragment(FragmentsAvailable.CONTACTS, null);
        }
    };
    /**
     * Dialer tab click. When push-to-talk is available and the tab is already showing Dialpad or
     * Talk, a click flips the tab's tag to the other mode; e.g. selectedMenu Dialpad makes the tag
     * Talk and openTalk runs. Coming from another tab the tag is kept, so the tab reopens its last
     * mode.
     */
    public View.OnClickListener dialerClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (isPttAvailable() && (selectedMenu == Menu.Dialpad || selectedMenu == Menu.Talk)) {
                if (selectedMenu == Menu.Dialpad) {
                    dialerMenuLayout.setTag(Menu.Talk);
                } else {
                    dialerMenuLayout.setTag(Menu.Dialpad);
                }
            }
            // The tag is the source here: bindViews starts it at Dialpad, and onCreate, onResume
            // and NoPttGroupReceiver may reset it.
            selectedMenu = (Menu) dialerMenuLayout.getTag();

            boolean isShowingDialer = false;

            if (selectedMenu == Menu.Dialpad) {
                getIntent().setData(null);
                showFragment(FragmentsAvailable.DIALER, null);
                if (isTablet() && !ConfirmDialog.isOpen) {
                    showFragment(FragmentsAvailable.DIALER, null);
                }
                isShowingDialer = true;
            } else {
                openTalk();
            }

            // Remembers whether the dialer (true) or talk (false) was shown last; onCreate reads
            // this key to open talk first when push-to-talk is available and the dialer was not
            // last.
            PreferenceManager.getDefaultSharedPreferences(RootMainActivity.this)
                    .edit()
                    .putBoolean(RootMainActivity.this.getString(R.string.pref_is_dialer_shown_last), isShowingDialer)
                    .apply();

            updateDialerTabIcon();
        }
    };
    public View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            showSettings();
        }
    };
    public View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            selectedMenu = Menu.Chat;
            showFragment(FragmentsAvailable.CHAT, null);
            if (isTablet() && !ConfirmDialog.isOpen) {
                showFragment(FragmentsAvailable.CHAT, null);
            }
            selectChatMenu();
        }
    };
    public View.OnClickListener aboutClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            showAbout();
        }
    };
    public View.OnClickListener talkClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            openTalk();
        }
    };
    public CallParkingManager callParkingManager;
    /**
     * Spot shown by the last parking dialog; onActivityResult puts it into the pick-up
     * notification text after a contact is picked under request code 155.
     */
    public String parkingSpot = "";
    /**
     * Created on the first parking notice and reused afterwards.
     */
    public Dialog parkingDialog = null;

    public void setActivityResultListener(ImageChooserManager l) {
        this.activityResultListener = l;
    }

    @Override
    public void onBlockListRequested() {
        openBlockList();
    }

    /**
     * Adds an account of the subclass's type named accountName and makes the contacts provider
     * sync it: marks it syncable, turns on automatic sync device-wide and for the account,
     * schedules a daily periodic sync and asks for one right away. Linked contacts are copied on a
     * background thread only when the account was newly added.
     */
    public final void addAccountWithSync(AccountManager accountManager, String accountName) {
        Logger.debug("addAccountWithSync username: %s", accountName);

        final Account newAccount = new Account(accountName, getAccountType());

        // Returns false when the account already exists or cannot be added; the sync settings
        // below are applied in either case.
        boolean accountWasAdded = accountManager.addAccountExplicitly(newAccount, null, null);
        Logger.debug("account added successfully: %b", accountWasAdded);

        // Sync all linked contacts.
        if (accountWasAdded) {
            // The linked-contact copy runs on a plain background thread so it stays off the UI
            // thread; nothing here waits for it or reads its result.
            new Thread(() -> {
                new LinkedContactsSyncer(RootMainActivity.this).syncLinkedContacts(newAccount, getProviderAuthority(),
                        getAccountName());
            }).start();
        }

        ContentResolver.setIsSyncable(newAccount, ContactsContract.AUTHORITY, 1);
        Logger.debug("isSyncable: %b",
                ContentResolver.getIsSyncable(newAccount, ContactsContract.AUTHORITY) > 0);

        // This is the device-wide auto-sync switch, not a per-account setting.
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(newAccount, ContactsContract.AUTHORITY, true);
        Logger.debug("syncAutomatically: %b",
                ContentResolver.getSyncAutomatically(newAccount, ContactsContract.AUTHORITY));

        ContentResolver.addPeriodicSync(newAccount, ContactsContract.AUTHORITY, new Bundle(),
                RootMainActivity.syncIntervalSeconds);

        // Start the sync immediately.
        final Bundle args = new Bundle();
        // MANUAL makes the sync run regardless of the automatic-sync settings and EXPEDITED asks
        // for it to be scheduled ahead of others.
        args.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        args.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(newAccount, ContactsContract.AUTHORITY, args);
    }

    /**
     * Days left before the password expires: expiresInDays minus the whole days since
     * passwordChanged, parsed as yyyy-MM-dd HH:mm:ss in the default time zone. E.g. changed 40
     * days and 23 hours ago with "45" gives 45 - 40 = 5; changed 50 days ago gives -5. A bad date
     * throws ParseException and a bad number NumberFormatException; checkPasswordExpiry catches
     * both.
     */
    public final int daysUntilPasswordExpiry(String passwordChanged, String expiresInDays) throws ParseException,
            NumberFormatException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date passwordChangeDate = simpleDateFormat.parse(passwordChanged);
        // 1000 × 60 × 60 × 24 = 86,400,000 ms per day; the long division truncates, so a partial
        // day does not count.
        long diff = (new Date().getTime() - passwordChangeDate.getTime()) / (1000 * 60 * 60 * 24);
        Integer expiration = Integer.parseInt(expiresInDays);

        return expiration - (int) diff;
    }

    /**
     * Marks calibration as done before anything else, then shows an indefinite snackbar whose body
     * is a custom layout; only the Dismiss text closes it.
     */
    public final void showEchoCancelSnackbar() {
        AppSettings.setEchoCalibrationDone(this, true);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The text is empty because the inflated view below carries the message.
        Snackbar snackbar =
                Snackbar.make(findViewById(android.R.id.content), "",
                        Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        // The snackbar's own padding is removed and its existing layout params reapplied so the
        // custom view can fill it.
        FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) snackbarLayout.getLayoutParams();
        snackbarLayout.setPadding(0, 0, 0, 0);
        snackbarLayout.setLayoutParams(parentParams);
        @SuppressLint("InflateParams") View snackView =
                getLayoutInflater().inflate(R.layout.echo_cancel_snackbar, null);
        TextView textViewTop = (TextView) snackView.findViewById(R.id.message_text_view);
        textViewTop.setText(R.string.echo_dismiss_text);
        TextView dismissTextView = (TextView) snackView.findViewById(R.id.dismiss);
        dismissTextView.setOnClickListener(args -> snackbar.dismiss());
        snackbarLayout.addView(snackView, params);
        snackbar.show();
    }

    public void openNewContact(String tmpName, String phoneNumber) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        startActivity(intent);
    }

    /**
     * Shown when calibration fails. Continue runs startEchoCalibration again; Cancel marks
     * calibration done and shows the dismiss snackbar, so the check does not come back. Touches
     * outside do not close it.
     */
    public final void showEchoCalibrationFailDialog() {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.echo_calibration_fail_dialog);
        dialog.setCanceledOnTouchOutside(false);
        Button btnContinue = (Button) dialog.findViewById(R.id.btnContinue);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnContinue.setOnClickListener(view -> {
            startEchoCalibration();
            dialog.dismiss();
        });
        btnCancel.setOnClickListener(view -> {
            AppSettings.setEchoCalibrationDone(this, true);
            dialog.dismiss();
            showEchoCancelSnackbar();
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Opens the system insert-contact screen prefilled with the user part of a SIP address. E.g.
     * "sip:1234@host" splits on '@' to "sip:1234", then on "sip:" to "1234"; a plain "5551234"
     * passes through unchanged.
     */
    public final void addContactWithNumber(String sipAddress) {
        String phoneNumber = sipAddress.split("@")[0];
        String username =
                sipAddress.startsWith("sip:") ? phoneNumber.split("sip:")[1] : phoneNumber;

        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, username);
        startActivity(intent);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.main;
    }

    /**
     * A subclass returns 0 to keep the default call-tab icon; the same 0-means-default rule
     * applies to the other resource getters read in onCreate and onResume.
     */
    public final int getCallTabIcon() {
        return getCallTabIconRes() == 0 ? R.drawable.ic_call_tab : getCallTabIconRes();
    }

    /**
     * Keeps the dialog in echoProgressDialog so the calibration listener can see that one exists
     * and handleEchoCalibrationResult can dismiss it.
     */
    public final void showEchoPerformingDialog() {
        echoProgressDialog = new Dialog(this, android.R.style.Theme_Dialog);
        echoProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        echoProgressDialog.setContentView(R.layout.echo_performing_dialog);
        echoProgressDialog.setCanceledOnTouchOutside(false);

        echoProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        echoProgressDialog.show();
    }

    @Override
    public void onDiagnoseRequested() {
        openDiagnose();
    }

    /**
     * Posts instead of running directly so the fragment switch happens on the UI thread even if
     * the caller is not on it.
     */
    @Override
    public void refreshUnreadBadge() {
        handler.post(showChatRunnable);
    }

    public final void openContactEditor(String numberOrSipAddress) {
        ContactEditorActivity.startWithNumber(this, numberOrSipAddress);
    }

    /**
     * loaderView is only found after the login check in onCreate, so calls before that, or on a
     * layout without it, do nothing.
     */
    public void setLoaderVisible(boolean visible) {
        if (loaderView == null) {
            return;
        }
        loaderView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes the account named getAccountName() the one for the subclass's account type. With no
     * account of that type it adds one; if the first one has the right name, its linked contacts
     * are synced on a background thread; otherwise that account and its linked contacts are
     * removed and the right one added. Only accounts[0] is examined. onResume calls this when
     * permission code 5 is granted and catches RuntimeException around it.
     */
    public final void syncLinkedContactAccount() {
        AccountManager accountManager = AccountManager.get(this);
        String accountType = getAccountType();
        // Becomes 1 when an authenticator for the account type is found; -1 leads only to a log
        // line, and the account checks below still run.
        int status = -1;
        for (AuthenticatorDescription ad : accountManager.getAuthenticatorTypes()) {
            if (accountType.equals(ad.type)) {
                status = 1;
                break;
            }
        }

        if (status == -1) {
            Logger.info("Our account type is not registered yet. Cannot add account and linked contacts now.");
        }

        Account[] accounts = accountManager.getAccountsByType(accountType);
        if (accounts.length == 0) {
            Logger.info("NO account with type exists");
            addAccountWithSync(accountManager, getAccountName());
        } else {
            Logger.debug("Account with type exists");
            Account dpAccount = accounts[0];
            if (getAccountName().equals(dpAccount.name)) {
                Logger.debug("Account RIGHT name exists. Run all linked contacts.");
                new Thread(() -> {
                    new LinkedContactsSyncer(this).syncLinkedContacts(dpAccount, getProviderAuthority(),
                            getAccountName());
                }).start();
            } else {
                Logger.debug("Account with WRONG name exists.");
                Logger.debug("Remove account.");
                // The old account goes first, then its linked contacts on the calling thread, then
                // the new account is added with a fresh sync.
                accountManager.removeAccountExplicitly(dpAccount);
                // remove all contact linked to this (old) account.
                new LinkedContactsSyncer(this).removeLinkedContacts();
                // add new account and sync linked contacts.
                addAccountWithSync(accountManager, getAccountName());
            }
        }
    }

    /**
     * Offers three ways out after a failed logout: Cancel closes the dialog, Retry asks the
     * application to sign out again, and the sign-out button completes the sign-out locally.
     */
    public final void showLogoutFailDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(R.string.logout_fail_message)
                .setNeutralButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setNegativeButton(R.string.retry, (dialog, which) -> {
                    ((RootApplication) getApplication()).requestSignOut(true);
                }).setPositiveButton(R.string.menu_signout, (dialog, which) -> {
                    ((RootApplication) getApplication()).completeSignOut();
                });
        // Not shown once the activity is finishing, since its window can no longer host a dialog.
        if (!isFinishing()) {
            b.show();
        }
    }

    // LinphoneListener
    @Override
    public void onRegistrationStateChanged(final ProxyConfig proxyConfig, RegistrationState state) {
        Logger.debug("registrationState = " + state.toString());

        // A repeated Ok is ignored so the status views are not redrawn and a pending call is not
        // posted twice for the same registration.
        if (registrationState == RegistrationState.Ok && state == RegistrationState.Ok) {
            Logger.debug("mRegistrationState and state are both okay. won't do anything.");
            return;
        }

        // Recorded before the UI update below, which reads the field rather than the argument.
        registrationState = state;

        // A number that arrived while registration was not yet Ok (see handleDialIntent and
        // handleDeepLinkNumber) is dialled now; it is posted to the handler so the call starts on
        // the UI thread.
        if (state == RegistrationState.Ok && !pendingNumber.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callPendingNumber();
                }
            });
        }

        // View updates go through runOnUiThread so they work whichever thread delivers this
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("Updating mRegistrationState in UI thread");
                updateConnectionStatus(registrationState, ApiClient.getRegistrationResult(RootMainActivity.this));
                updateRegistrationIcon(registrationState);
            }
        });
    }

    /**
     * Pins the tab menu to the top with the screen below it when isMenuAtTop() is true (the
     * default here), or to the bottom with the screen above it otherwise. Rules are added to the
     * existing layout params; onCreate calls this once.
     */
    public final void updateMenuLayout() {
        RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) mainMenuLayout.getLayoutParams();
        RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams) screenLayout.getLayoutParams();
        if (isMenuAtTop()) {
            mlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mainMenuLayout.setLayoutParams(mlp);
            slp.addRule(RelativeLayout.BELOW, R.id.llMainMenu);
            screenLayout.setLayoutParams(slp);
        } else {
            mlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mainMenuLayout.setLayoutParams(mlp);
            slp.addRule(RelativeLayout.ABOVE, R.id.llMainMenu);
            screenLayout.setLayoutParams(slp);
        }
    }

    public final void showFetchingMessagesError() {
        Snackbar.make(screenLayout, R.string.fetching_messages_error, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Shows the parking notice for parkingSpot. The dialog is made once and reused; while it is
     * showing a new notice is ignored, so the spot text and the parkingSpot field keep the first
     * notice's value. Tapping the notify row opens the pick-up contact chooser; Skip just closes
     * it.
     */
    public final void showParkingNotifyDialog(String parkingSpot) {
        Logger.debug("showParkingNotifyDialog");

        if (parkingDialog == null) {
            parkingDialog = new Dialog(this, android.R.style.Theme_Dialog);
            parkingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            parkingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        if (!parkingDialog.isShowing()) {
            parkingDialog.setContentView(R.layout.parking_notify_dialog);
            parkingDialog.setCanceledOnTouchOutside(true);
            LinearLayout llNotify = (LinearLayout) parkingDialog.findViewById(R.id.llNotify);
            TextView tvSkip = (TextView) parkingDialog.findViewById(R.id.tvSkip);
            TextView tvParkingSpot = (TextView) parkingDialog.findViewById(R.id.tvParkingSpot);

            tvParkingSpot.setText(parkingSpot);
            this.parkingSpot = parkingSpot;

            llNotify.setOnClickListener(view -> {
                parkingDialog.dismiss();
                startPickUpActivity();
            });

            tvSkip.setOnClickListener(view -> {
                parkingDialog.dismiss();
            });

            parkingDialog.show();
        }
    }

    /**
     * Opens the notify chooser under request code 155; onActivityResult handles it when the result
     * code equals IntentExtras.getPickedResultCode().
     */
    private void startPickUpActivity() {
        Intent pickIntent =
                new Intent(this, NotifyActivity.class);
        pickIntent.putExtra(IntentExtras.getTitleKey(), getString(R.string.notify));
        startActivityForResult(pickIntent, 155);
    }

    /**
     * Reuses the fragment the FragmentManager restored under the tag when the activity is
     * recreated, and adds a new one only when none is found, so a recreated activity does not get
     * a second copy.
     */
    private void setupPermissionFragment() {
        permissionFragment = (ContactPickerFragment) getSupportFragmentManager().findFragmentByTag(ContactPickerFragment.getFragmentTag());
        if (permissionFragment == null) {
            permissionFragment = ContactPickerFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(permissionFragment, ContactPickerFragment.getFragmentTag()).commit();
        }
    }

    /**
     * Tab and screen changes go through here with animation allowed.
     */
    public void showFragment(FragmentsAvailable fragment, Bundle args) {
        switchFragment(fragment, args, false);
    }

    /**
     * Asks whether to change the password now. showYesNoDialog takes the No listener first: No
     * shows the reminder snackbar with the days left, Yes opens the change-password screen with
     * FirstLogin false under request code 6906.
     */
    public final void showPasswordExpiryDialog(final String expiresInDays) {
        showYesNoDialog(this, getString(R.string.change_password_title),
                getString(R.string.change_password_message), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showChangePasswordSnackbar(
                                "Your password is about to expire in " + expiresInDays + " days", expiresInDays);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), getChangePasswordClass());
                        intent.putExtra("FirstLogin", false);
                        startActivityForResult(intent, 6906);
                    }
                });
    }

    //KeypadController.NavigationListener
    @Override
    public void onLeft() {
        // Keypad left moves one tab left. With chat-first off the order is History, Contacts,
        // Dialer, Settings, About; with it on, History, Contacts, Dialer, Chat, Settings, and
        // About still leads to Settings. E.g. from Settings with chat-first on, left opens Chat;
        // screens outside these cases do nothing. onRight walks the same order the other way.
        switch (currentFragment) {
            case SETTINGS:
                if (AppSettings.isChatFirst(this)) {
                    showFragment(FragmentsAvailable.CHAT, null);
                } else {
                    showFragment(FragmentsAvailable.DIALER, null);
                }
                break;
            case CHAT:
                showFragment(FragmentsAvailable.DIALER, null);
                break;
            case ABOUT:
                showSettings();
                break;
            case DIALER:
                showFragment(FragmentsAvailable.CONTACTS, null);
                break;
            case CONTACTS:
            case CONTACTS_CORP:
                openHistory();
                break;
            default:
                break;
        }
    }

    /**
     * Central navigation. If the screen being left is a status-steps or time-slot editor with
     * unsaved changes, it only shows a Yes/No/Cancel dialog and returns; the dialog's buttons
     * later save and navigate, discard and navigate, or stay. Otherwise it resets the edited time
     * slot, builds the fragment for the id through constructors or the subclass factories, and
     * places it with the two-pane logic on tablets or in the main container on phones.
     */
    public void switchFragment(FragmentsAvailable fragment, Bundle args, boolean skipAnimation) {
        if (activeFragment != null && activeFragment instanceof StatusStepsFragment &&
                ((StatusStepsFragment) activeFragment).saved == false &&
                !isSavingChanges) {

            ConfirmDialog builder = new ConfirmDialog(this);
            builder.setCancelable(false);
            String confirmMessage;
            // The message depends on whether the status being edited is new or an existing one.
            if (Status.isNewStatus) {
                confirmMessage = getString(R.string.status_save_confirm);
            } else {
                confirmMessage = getString(R.string.status_save_changes_confirm);
            }
            builder.setMessage(confirmMessage);
            builder.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Set before saving so that when the fragment navigates after its save,
                    // switchFragment skips this dialog.
                    isSavingChanges = true;
                    ((StatusStepsFragment) activeFragment).saveStatusThenNavigate(fragment, args, skipAnimation);
                }
            });

            // No discards: DiscardChangesListener sets isSavingChanges and navigates straight to
            // the target.
            builder.setButton2(getString(R.string.no), new DiscardChangesListener(fragment, args, skipAnimation));
            // Cancel keeps the current screen and clears the flag so the next navigation asks
            // again.
            builder.setButton3(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    isSavingChanges = false;
                }
            });
            builder.show();
            return;
        } else if (activeFragment != null && activeFragment instanceof TimeSlotEditorFragment &&
                ((AppSession.editedSlot != null && !AppSession.editedSlot.isSameAs(AppSession.originalSlot)) ||
                        AppSession.hasChanges) && !isSavingChanges) {
            // Cleared as soon as the dialog opens, so after Cancel only a slot difference can
            // raise the dialog on the next navigation.
            AppSession.hasChanges = false;
            ConfirmDialog builder = new ConfirmDialog(this);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.save_confirm));
            builder.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    isSavingChanges = true;
                    ((TimeSlotEditorFragment) activeFragment).startSaveTask(fragment, args, skipAnimation);
                }
            });
            builder.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    isSavingChanges = true;
                    // When the target is the editor itself the selected slot is copied again
                    // first; a negative or out-of-range selectedIndex returns without navigating,
                    // leaving isSavingChanges set.
                    if (fragment == FragmentsAvailable.TIMESLOTEDITOR &&
                            TimeSlotStore.slots != null &&
                            TimeSlotStore.slots.size() >= AppSession.selectedIndex) {
                        if (AppSession.selectedIndex < 0) {
                            return;
                        }
                        if (TimeSlotStore.slots == null ||
                                TimeSlotStore.slots.size() <= AppSession.selectedIndex) {
                            return;
                        }
                        AppSession.editedSlot =
                                new TimeSlot(TimeSlotStore.slots.get(AppSession.selectedIndex));
                        AppSession.originalSlot =
                                new TimeSlot(TimeSlotStore.slots.get(AppSession.selectedIndex));
                    }
                    switchFragment(fragment, args, skipAnimation);
                }
            });
            builder.setButton3(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    isSavingChanges = false;
                }
            });
            builder.show();
            return;
        }
        // Any completed switch drops the edited and original slots; only the editor case below
        // rebuilds them.
        AppSession.originalSlot = null;
        AppSession.editedSlot = null;
        if (fragment == FragmentsAvailable.TIMESLOTEDITOR) {
            // No slot selected in TimeSlotStore.slots means a new one, as the editor's save reads it.
            if (AppSession.selectedIndex < 0 || AppSession.selectedIndex >= TimeSlotStore.slots.size()) {
                AppSession.originalSlot = null;
                // E.g. selectedIndex -1: a blank slot owned by the current profile with
                // scheduleType "2", and no original to compare against.
                AppSession.editedSlot = new TimeSlot();
                AppSession.editedSlot.user = Profile.getProfileId(this);
                AppSession.editedSlot.scheduleType = "2";
            } else {
                // Two separate copies of the stored slot: the editor changes editedSlot while
                // originalSlot stays as the reference for the unsaved-change check above.
                AppSession.editedSlot =
                        new TimeSlot(TimeSlotStore.slots.get(AppSession.selectedIndex));
                AppSession.originalSlot =
                        new TimeSlot(TimeSlotStore.slots.get(AppSession.selectedIndex));
            }
        }
        requestedFragment = fragment;

        switch (fragment) {
            case TALK:
                activeFragment = new TalkFragment();
                break;
            case DIALER:
                activeFragment = dialerFragment = createDialerFragment();
                break;
            case SETTINGS:
                // The settings screen is built by the subclass factory in Uchat mode.
                if (DeviceUtils.isUchatApp()) {
                    // The repository is built with the HTTP numbering-plan flag and the stored
                    // server time zone cast to int; managePttGroups follows the HCC flag, secret
                    // codes need both the unlock at login and SecretCodeChecker, and this activity
                    // is passed as the settings callback.
                    activeFragment = createSettingsFragment(
                            ScheduleRepository.getInstance(this,
                                    ScheduleRemoteDataSource.Companion.getInstance(this,
                                            AppSettings.isHttpNumberingPlanUsed(this),
                                            (int) AppSettings.getStoredServerTimezone(this))),
                            AppSettings.isHccUser(this),
                            RootLoginActivity.secretCodesUnlocked &&
                                    SecretCodeChecker.isEnabled(this),
                            this);
                } else {
                    activeFragment = new SettingsFragment();
                }

                break;
            case CHAT:
            case PRIVATE_GROUPS:
            case PUBLIC_GROUPS:
                activeFragment = createChatListFragment();
                break;
            case ABOUT:
            case ABOUT_INSTEAD_OF_CHAT:
            case ABOUT_INSTEAD_OF_SETTINGS:
                activeFragment = createAboutFragment();
                break;
            // Contacts marks itself current and selects its tab before placement, so placement
            // compares CONTACTS with itself when choosing the animation direction or the tablet
            // pane.
            case CONTACTS:
                if (!DeviceUtils.isUchatApp()) {
                    activeFragment = new ContactsFragment();
                } else {
                    activeFragment = createContactsFragment();
                    activeFragment.setArguments(args);
                    contactsFragment = activeFragment;
                }
                setCurrentFragment(FragmentsAvailable.CONTACTS);
                selectContactsMenu();
                break;
            case HISTORY:
                activeFragment = createHistoryFragment();
                break;
            case HISTORY_DETAIL:
                activeFragment = createCallDetailFragment();
                break;
            case ALARM_HISTORY:
                activeFragment = createAlarmHistoryFragment();
                break;
            case ALARM_HISTORY_DETAILS:
                activeFragment = createAlarmDetailFragment();
                break;
            case ANNOUCEMENT:
                activeFragment = new AnnoucementHistoryFragment();
                break;
            case ANNOUCEMENT_DETAILS:
                activeFragment = new AnnouncementHistoryFragment();
                break;
            case STATUSMANAGER:
                activeFragment = new StatusFragment();
                break;
            case STEPSACTIVITY:
                activeFragment = new StatusStepsFragment();
                break;
            case TIMESLOTEDITOR:
                activeFragment = new TimeSlotEditorFragment();
                break;
            default:
                break;
        }

        // The same args go to whichever fragment was chosen; tablets use the two-pane placement,
        // phones replace the single container.
        if (activeFragment != null) {
            activeFragment.setArguments(args);
            if (isTablet()) {
                addSecondaryFragment(activeFragment, fragment, skipAnimation);
            } else {
                replaceMainFragment(activeFragment, fragment, skipAnimation);
            }
        }
    }

    /**
     * Indefinite snackbar with the expiry text. The close icon only dismisses it; the info icon
     * dismisses it and reopens showPasswordExpiryDialog, whose No button brings this snackbar
     * back.
     */
    public final void showChangePasswordSnackbar(String text, final String expiresInDays) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final Snackbar snackbar =
                Snackbar.make(findViewById(android.R.id.content), text,
                        Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) snackbarLayout.getLayoutParams();
        snackbarLayout.setPadding(0, 0, 0, 0);
        snackbarLayout.setLayoutParams(parentParams);
        @SuppressLint("InflateParams") View snackView =
                getLayoutInflater().inflate(R.layout.change_password_snackbar, null);
        TextView textViewTop = (TextView) snackView.findViewById(R.id.message_text_view);
        textViewTop.setText(text);
        ImageView ivCancel = (ImageView) snackView.findViewById(R.id.iv_cancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        ImageView ivInfo = (ImageView) snackView.findViewById(R.id.iv_info);
        ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                showPasswordExpiryDialog(expiresInDays);
            }
        });
        snackbarLayout.addView(snackView, params);
        snackbar.show();
    }

    /**
     * Replaces the main container's fragment and records it on the back stack under the id's name.
     * Slides run only when the caller did not skip them, animations are enabled and the current
     * screen allows them; the direction follows whether the target lies right of the current
     * screen. Committing with state loss allowed avoids an exception after onSaveInstanceState,
     * and executePendingTransactions applies the change before currentFragment and
     * displayedFragment are updated.
     */
    public final void replaceMainFragment(Fragment fragment, final FragmentsAvailable fragmentId,
                                          boolean skipAnimation) {
        getSupportFragmentManager();
        // Turns on verbose FragmentManager logging for the whole process.
        FragmentManager.enableDebugLogging(true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Short-circuit order matters: with skipAnimation true, as onActivityResult passes,
        // shouldAnimate is never called on currentFragment.
        if (!skipAnimation && !animationsDisabled && currentFragment.shouldAnimate()) {
            if (fragmentId.isRightOf(currentFragment)) {
                transaction.setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left,
                        R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
            } else {
                transaction.setCustomAnimations(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right,
                        R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
            }
        }

        // Replace whatever is in the fragment_container view with this fragment, and add the transaction to the back stack for proper back navigation
        transaction.addToBackStack(fragmentId.toString());
        transaction.replace(R.id.fragmentContainer, fragment);
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        currentFragment = fragmentId;
        displayedFragment = fragment;
    }

    public final void openBlockList() {
        Intent intent = new Intent(this, BlockListActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRight() {
        // Keypad right, the mirror of onLeft over the same tab order. E.g. from Dialer it opens
        // Settings with chat-first off and Chat with it on; from Settings it opens About only when
        // chat-first is off.
        switch (currentFragment) {
            case DIALER:
                if (AppSettings.isChatFirst(this)) {
                    showFragment(FragmentsAvailable.CHAT, null);
                } else {
                    showSettings();
                }
                break;
            case CHAT:
                showSettings();
                break;
            case HISTORY:
                showFragment(FragmentsAvailable.CONTACTS, null);
                break;
            case CONTACTS_CORP:
            case CONTACTS:
                showFragment(FragmentsAvailable.DIALER, null);
                break;
            case SETTINGS:
                if (!AppSettings.isChatFirst(this)) {
                    showAbout();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tablet placement. When shouldAddItselfToTheRightOf says the target belongs beside the
     * current screen, the second pane is shown and the fragment replaces its content without
     * animation. Otherwise the fragment replaces the main container with the same animation rule
     * as replaceMainFragment, and the second pane is hidden: GONE, releasing its space, for
     * top-level screens, INVISIBLE, keeping its space, for the rest. Both paths add a back-stack
     * entry named by the id and run the transaction at once.
     */
    public final void addSecondaryFragment(Fragment fragment, final FragmentsAvailable fragmentId, boolean skipAnimation) {
        // Looked up on every call; a layout without the second pane leaves it null, which the
        // visibility steps check for.
        secondaryContainer = (LinearLayout) findViewById(R.id.fragmentContainer2);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragmentId.shouldAddItselfToTheRightOf(currentFragment)) {
            if (secondaryContainer != null) {
                secondaryContainer.setVisibility(View.VISIBLE);
            }
            transaction.addToBackStack(fragmentId.toString());
            transaction.replace(R.id.fragmentContainer2, fragment);
            currentFragment = fragmentId;
        } else {
            // Top-level screens take the full width; contacts counts as top-level only outside
            // isUchatApp().
            if (fragmentId == FragmentsAvailable.DIALER || fragmentId == FragmentsAvailable.ABOUT || fragmentId == FragmentsAvailable.ABOUT_INSTEAD_OF_CHAT || fragmentId == FragmentsAvailable.ABOUT_INSTEAD_OF_SETTINGS || fragmentId == FragmentsAvailable.SETTINGS || fragmentId == FragmentsAvailable.TALK || fragmentId == FragmentsAvailable.ACCOUNT_SETTINGS || fragmentId == FragmentsAvailable.CHAT || (fragmentId == FragmentsAvailable.CONTACTS && !DeviceUtils.isUchatApp())) {
                if (secondaryContainer != null) {
                    secondaryContainer.setVisibility(View.GONE);
                }
            } else {
                if (secondaryContainer != null) {
                    secondaryContainer.setVisibility(View.INVISIBLE);
                }
            }

            if (!skipAnimation && !animationsDisabled && currentFragment.shouldAnimate()) {
                if (fragmentId.isRightOf(currentFragment)) {
                    transaction.setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left,
                            R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
                } else {
                    transaction.setCustomAnimations(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right,
                            R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
                }
            }

            // Replace whatever is in the fragment_container view with this fragment, and add the transaction to the back stack for proper back navigation
            transaction.addToBackStack(fragmentId.toString());
            transaction.replace(R.id.fragmentContainer, fragment);
        }
        transaction.commitAllowingStateLoss();
        // executePendingTransactions runs the commit now so currentFragment matches what is on
        // screen when the method returns.
        getSupportFragmentManager().executePendingTransactions();
        currentFragment = fragmentId;
    }

    /**
     * Returns the permission fragment through its TransferTabListener interface; openCallDetail
     * uses it to ask for a permission.
     */
    public TransferTabListener getPermissionFragment() {
        return permissionFragment;
    }

    public final void startOutgoingCallScreen(boolean isVideoCall) {
        startCallActivity(false, isVideoCall);
    }

    /**
     * Returns to the dialpad; back navigation, the no-PTT-group broadcast and onResume, when the
     * call screen asked to return to the dialer, use it.
     */
    public void showDialpad() {
        selectedMenu = Menu.Dialpad;
        getIntent().setData(null);
        showFragment(FragmentsAvailable.DIALER, null);
        if (isTablet() && !ConfirmDialog.isOpen) {
            showFragment(FragmentsAvailable.DIALER, null);
        }
    }

    /**
     * Opens the subclass's call screen with VIDEO_ENABLED and INCOMING extras; used for new
     * outgoing calls and by onNewIntent to return to a call in progress.
     */
    public final void startCallActivity(boolean isIncoming, boolean isVideoCall) {
        Logger.debug("TAG_VIDEO: startCallActivity(): isVideoCall: " + isVideoCall);
        Intent intent = new Intent(this, getCallScreenClass());
        intent.putExtra("com.welsanor.call.FrsipCallScreenActivity.VIDEO_ENABLED", isVideoCall);
        intent.putExtra("com.welsanor.call.FrsipCallScreenActivity.INCOMING", isIncoming);
        startActivity(intent);
    }

    /**
     * Only the dialer tab's selection is cleared here; the settings tab itself is not marked.
     */
    public void showSettings() {
        selectedMenu = Menu.Settings;

        showFragment(FragmentsAvailable.SETTINGS, null);

        unSelectAll(dialerMenuLayout);
    }

    public final void openDiagnose() {
        Intent diagnoseIntent = new Intent(this, DiagnoseActivity.class);
        startActivity(diagnoseIntent);
    }

    //Manage intent
    public final void handleDialIntent(Intent intent) {
        // Reads a number from a dial intent. For ACTION_VIEW the data is a contact URI and the
        // number comes from the first row's phone-number column; otherwise it is the
        // scheme-specific part, e.g. "tel:5551234" gives "5551234". It dials at once as a voice
        // call when CallManager is ready; if not, pendingNumber waits for registration. An intent
        // without data changes nothing.
        if (intent == null || intent.getData() == null ||
                intent.getData()
                        .getSchemeSpecificPart() == null) {
            return;
        }
        pendingVideoCall = false;
        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
            Cursor cursor = getApplicationContext().getContentResolver()
                    .query(intent.getData(), projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                pendingNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
        } else {
            pendingNumber = intent.getData()
                    .getSchemeSpecificPart();
        }

        // If the query found no row, pendingNumber keeps its earlier value.
        if (!pendingNumber.isEmpty() && CallManager.isReadyForCalls()) {
            CallMaker.callNumber(this, pendingNumber);
            pendingNumber = "";
        }
    }

    /**
     * If the extras ask for the call list, opens the call screen on it and removes the extra from
     * the activity's current intent, so later checks of that intent do not open it again. Returns
     * whether it did.
     */
    public final boolean handleCallListExtra(Bundle extras) {
        if (extras == null || !extras.containsKey("org.linphone.RootMainActivity.CALL_LIST")) {
            return false;
        }

        Intent intent = new Intent(this, getCallScreenClass());
        intent.putExtra("com.welsanor.call.FrsipCallScreenActivity.OPEN_CALL_LIST", true);
        startActivity(intent);

        getIntent().removeExtra("org.linphone.RootMainActivity.CALL_LIST");
        return true;
    }

    //CallStateListener
    @Override
    public void onCallStateChanged2(Call call, Call.State state, String message) {
        // Call-state listener. On OutgoingInit the call screen opens unless the remote display
        // name is the diagnosis-call label or the location service is on. When a call ends, fails
        // or is released, three known reason strings become toasts and the dialer is cleared if no
        // calls remain. Every state change redraws the missed-call badge from the core's count.
        final Core core = LinphoneManager.getCore();

        if (state == Call.State.OutgoingInit) {
            if (call.getRemoteAddress()
                    .getDisplayName() == null ||
                    !call.getRemoteAddress()
                            .getDisplayName()
                            .equals(getString(R.string.diagnosis_call))) {
                if (!FeatureFlags.isLocationServiceEnabled(this)) {
                    startOutgoingCallScreen(call.getCurrentParams()
                            .isVideoEnabled());
                }
            }
        } else if (state == Call.State.End || state == Call.State.Error || state == Call.State.Released) {
            // The reason strings are matched exactly; any other message ends the call without a
            // toast.
            if (message != null && message.equals("Call onIncomingCallDeclined.")) {
                showToast(getString(R.string.error_call_declined), Toast.LENGTH_LONG);
            } else if (message != null && message.equals("User not found.")) {
                showToast(getString(R.string.error_user_not_found), Toast.LENGTH_LONG);
            } else if (message != null && message.equals("Incompatible media parameters.")) {
                showToast(getString(R.string.error_incompatible_media), Toast.LENGTH_LONG);
            }

            clearDialerIfIdle();
        }
        if (core != null) {
            showMissedCallsBadge(core.getMissedCallsCount());
        }
    }

    /**
     * Runs on every resume when password change is supported. A forced reset opens the
     * change-password screen as a first login. Otherwise, with both values stored, 0 or fewer days
     * left force the change and 1 to 5 show the warning dialog; e.g. 3 days left shows the dialog,
     * 6 or more nothing. Empty or unparseable values skip the check.
     */
    public final void checkPasswordExpiry() {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPrefs.getBoolean("SupportChangePassword", false)) {
            // get boolean option for forcing the change password
            boolean forceReset = sharedPrefs.getBoolean("ForceResetPassword", false);
            String expiresInDays = sharedPrefs.getString("PasswordExpiresInDays", "");
            String lastPasswordChange = sharedPrefs.getString("lastPasswordChange", "");

            if (forceReset) {
                Intent intent = new Intent(this, getChangePasswordClass());
                intent.putExtra("FirstLogin", true);
                startActivityForResult(intent, 6906);
            } else {
                if (!lastPasswordChange.isEmpty() && !expiresInDays.isEmpty()) {
                    int differenceInDays = 0;
                    try {
                        differenceInDays = daysUntilPasswordExpiry(lastPasswordChange, expiresInDays);
                    } catch (ParseException e1) {
                        return;
                    } catch (NumberFormatException e2) {
                        return;
                    }

                    if (differenceInDays <= 0) {
                        Intent intent = new Intent(this, getChangePasswordClass());
                        intent.putExtra("FirstLogin", true);
                        startActivityForResult(intent, 6906);
                    } else if (differenceInDays < 6) {
                        showPasswordExpiryDialog(String.valueOf(differenceInDays));
                    }
                }
            }
        }
    }

    /**
     * Walks the view tree, detaching each background drawable's callback, which points back at its
     * view, and removing children. AdapterView is not walked because its removeAllViews throws
     * UnsupportedOperationException.
     */
    public final void unbindViewTree(View view) {
        if (view != null && view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindViewTree(((ViewGroup) view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();
        }
    }

    //Echo
    public final void checkEchoCalibration() {
        // Does nothing once the echo check is skipped. With a hardware echo canceller, software
        // cancellation is turned off and calibration marked done. Without one, the dialog needs
        // permission codes 3 and 14: if both are granted it appears unless calibration is already
        // done; otherwise both are requested, a grant re-enters this method, and a denial marks
        // calibration done so the request is not repeated. Without a core nothing happens.
        Logger.debug("checking EchoCalibration");

        final boolean isEchoCalibrationDone = AppSettings.isEchoCalibrationDone(this);
        boolean echoCheckSkipped = AppSettings.isEchoCheckSkipped(this);
        if (!echoCheckSkipped) {
            final Core core = LinphoneManager.getCoreIfAvailable();
            if (AcousticEchoCanceler.isAvailable()) {
                Logger.info("Hardware has Built In Echo Canceller");
                if (core != null) {
                    core.setEchoCancellationEnabled(false);
                    AppSettings.setEchoCalibrationDone(this, true);
                }
            } else {
                if (core != null) {
                    if (PermissionUtils.isGranted(this, 3) &&
                            PermissionUtils.isGranted(this, 14)) {
                        if (!isEchoCalibrationDone) {
                            showEchoCalibrationDialog();
                        }
                    } else {
                        ArrayList<Integer> permissionsNeeded = new ArrayList<>();
                        permissionsNeeded.add(3);
                        permissionsNeeded.add(14);
                        permissionFragment.requestPermissions(permissionsNeeded.toArray(
                                new Integer[permissionsNeeded.size()]),
                                new TransferTabListener.TransferTabCallback() {
                                    @Override
                                    public void onPermissionGranted() {
                                        checkEchoCalibration();
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        AppSettings.setEchoCalibrationDone(RootMainActivity.this, true);
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Before asking, saves the current output devices and routes sound to the speaker; the last
     * speaker in the extended list wins. Continue starts calibration, whose result handler
     * restores the devices; Cancel marks calibration done, shows the snackbar and restores them at
     * once.
     */
    public void showEchoCalibrationDialog() {
        Core core = LinphoneManager.getCoreIfAvailable();
        if (core != null) {
            Logger.info("is Echo Cancellation Already Enabled : %s",
                    core.isEchoCancellationEnabled());
            AudioDevice[] audioDevices = core.getExtendedAudioDevices();
            savedOutputDevice = core.getOutputAudioDevice();
            savedDefaultOutputDevice = core.getDefaultOutputAudioDevice();
            for (AudioDevice audioDevice : audioDevices) {
                if (audioDevice.getType() == AudioDevice.Type.Speaker) {
                    core.setOutputAudioDevice(audioDevice);
                    core.setDefaultOutputAudioDevice(audioDevice);
                }
            }
        }
        Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.echo_calibration_dialog);
        dialog.setCanceledOnTouchOutside(false);
        Button btnContinue = (Button) dialog.findViewById(R.id.btnContinue);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnContinue.setOnClickListener(view -> {
            startEchoCalibration();
            dialog.dismiss();
        });
        btnCancel.setOnClickListener(view -> {
            AppSettings.setEchoCalibrationDone(this, true);
            showEchoCancelSnackbar();
            dialog.dismiss();
            restoreAudioDevices();
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * A non-cancelable Yes/No dialog; the No listener comes before the Yes listener in the
     * parameters.
     */
    public final void showYesNoDialog(Context context, String title, String text, View customView,
                                      final DialogInterface.OnClickListener noListener,
                                      final DialogInterface.OnClickListener yesListener) {
        new AlertDialog.Builder(context).setTitle(title)
                .setMessage(text)
                .setView(customView)
                .setCancelable(false)
                .setNegativeButton("No", noListener)
                .setPositiveButton("Yes", yesListener)
                .show();
    }

    /**
     * Animations stay off unless the resource allows them and the user turned the preference on;
     * e.g. with the resource false and the preference never set, the missing key reads as false,
     * so animationsDisabled is true.
     */
    public final void readAnimationPrefs() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        animationsDisabled = getResources().getBoolean(R.bool.disable_animations) ||
                !sharedPrefs.getBoolean(getString(R.string.pref_animation_enable_key), false);

        linphoneFriendsDisabled = !getResources().getBoolean(R.bool.enable_linphone_friends);
    }

    /**
     * Sends the user to the call screen when there is a call to return to. Returns true without
     * opening anything when the intent came from the call screen, and true after handling the
     * call-list extra; otherwise, with a core and at least one call, opens the call screen with
     * INCOMING set when any call is in IncomingReceived. onCreate calls it before the login check
     * and ignores the result.
     */
    public final boolean resumeOngoingCall() {
        final boolean fromCall = getIntent().getBooleanExtra("com.welsanor.call.FrsipCallScreenActivity.FROM_CALL",
                false);
        if (handleCallListExtra(getIntent().getExtras()) || fromCall) {
            return true;
        }
        boolean isIncomingCallExists = false;

        Core core = LinphoneManager.getCoreIfAvailable();

        if (core == null) {
            return false;
        }

        if (core.getCalls().length <= 0) {
            return false;
        } else {
            for (Call c : core.getCalls()) {
                if (c.getState() == Call.State.IncomingReceived) {
                    isIncomingCallExists = true;
                    break;
                }
            }
            if (isIncomingCallExists || core.getCalls().length > 0) {
                Intent intent = new Intent(this, getCallScreenClass());
                intent.putExtra("com.welsanor.call.FrsipCallScreenActivity.INCOMING", isIncomingCallExists);
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    public void refreshMissedCalls() {
        showMissedCallsBadge(missedCallCount);
    }

    /**
     * Takes a number and video flag from a deep-link intent and dials when CallManager is ready,
     * else leaves them pending for registration. The activity's own intent is checked for
     * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, so reopening from recents does not dial; a number
     * already pending from elsewhere is also dialled here.
     */
    public final void handleDeepLinkNumber(Intent intent) {
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            if (intent.getStringExtra("com.welsanor.DeepLinkActivity.NUMBER_TO_CALL") != null) {
                pendingNumber = intent.getStringExtra("com.welsanor.DeepLinkActivity.NUMBER_TO_CALL");
                pendingVideoCall = intent.getBooleanExtra("com.welsanor.DeepLinkActivity.IS_VIDEO_CALL", false);
                intent.setData(null);
            }

            if (!pendingNumber.isEmpty() && CallManager.isReadyForCalls()) {
                callPendingNumber();
            }
        }
    }

    /** Calls pendingNumber, with video when the deep link asked for it, and clears both. */
    private void callPendingNumber() {
        if (pendingVideoCall) {
            CallMaker.callVideoNumber(this, pendingNumber);
        } else {
            CallMaker.callNumber(this, pendingNumber);
        }
        pendingNumber = "";
        pendingVideoCall = false;
    }

    /**
     * Chooses the settings-tab icon from presence. A state code whose note matches that state's
     * status label, ignoring case, uses that state's icon; otherwise the first State with that
     * code maps through getPresenceDrawableRes, and an unknown code gives the plain settings icon.
     * E.g. the BREAK code with any other note still ends on settings_break through the loop.
     */
    public final int getPresenceIconRes(int status, String statusNote) {
        if (status == State.OFF_WORK.getState() &&
                statusNote.equalsIgnoreCase(getString(State.OFF_WORK.getStatus()))) {
            return R.drawable.settings_off_work_temp;
        } else if (status == State.BREAK.getState() &&
                statusNote.equalsIgnoreCase(getString(State.BREAK.getStatus()))) {
            return R.drawable.settings_break;
        } else if (status == State.MEETING.getState() &&
                statusNote.equalsIgnoreCase(getString(State.MEETING.getStatus()))) {
            return R.drawable.settings_meeting;
        } else if (status == State.AVAILABLE.getState() &&
                statusNote.equalsIgnoreCase(getString(State.AVAILABLE.getStatus()))) {
            return R.drawable.settings_available;
        } else if (status == State.VACATION.getState() &&
                statusNote.equalsIgnoreCase(getString(State.VACATION.getStatus()))) {
            return R.drawable.settings_vacation_temp;
        }

        for (State state : State.values()) {
            if (state.getState() == status) {
                return getPresenceDrawableRes(state);
            }
        }

        return R.drawable.settings;
    }

    /**
     * Only in isUchatApp() builds with a default phone number: Ok shows connected, Failed or None
     * an error, Progress connecting; any other state leaves the icon as it is.
     */
    public void updateRegistrationIcon(RegistrationState state) {
        if (!DeviceUtils.isUchatApp()) {
            return;
        }
        String defaultPhoneNumber = Profile.getDefaultPhoneNumber(this);
        if (defaultPhoneNumber.isEmpty()) {
            return;
        }
        if (state == RegistrationState.Ok) {
            callStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.status_connected));
        } else if (state == RegistrationState.Failed || state == RegistrationState.None) {
            callStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.status_error));
        } else if (state == RegistrationState.Progress) {
            callStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.status_connecting));
        }
    }

    public final void handleMissedCallIntent(Intent intent) {
        // Opening from the missed-call notification goes straight to history, which also resets
        // the missed count.
        if (intent.getBooleanExtra(
                "com.welsanor.call.notif.MissedCallNotificationManager.IS_LAUNCHED_FROM_MISSED_CALL_NOTIFICATION",
                false)) {
            openHistory();
        }
    }

    /**
     * Sets the connection label from the network type: 1 shows Wi-Fi, 2 mobile data or roaming,
     * anything else not connected. Without a default phone number the call icon follows the
     * network, 0 giving error and 1 or 2 connected; with one it is left to updateRegistrationIcon.
     * Does nothing outside isUchatApp().
     */
    public void updateConnectionStatus(RegistrationState mRegistrationState, int actualResult) {
        if (!DeviceUtils.isUchatApp()) {
            return;
        }

        int networkType = NetworkManager.getNetworkType(this);
        String connectionText = getString(R.string.not_connected);

        if (networkType == 1) {
            connectionText = getString(R.string.wifi);
        } else if (networkType == 2) {
            connectionText = NetworkUtils.isRoaming(this) ? getString(R.string.roaming_data) : getString(R.string.mobile_data);
        }

        connectionStatusText.setText(connectionText);
        String defaultPhoneNumber = Profile.getDefaultPhoneNumber(this);
        if (defaultPhoneNumber.isEmpty()) {
            if (networkType == 0) {
                callStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.status_error));
            } else if (networkType == 1 || networkType == 2) {
                callStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.status_connected));
            }
        }
    }

    public void showAbout() {
        selectedMenu = Menu.About;
        showFragment(FragmentsAvailable.ABOUT, null);
    }

    public void setDialerFragment(DialerFragment dialerFragment) {
        this.dialerFragment = dialerFragment;
    }

    /**
     * On tablets with the announcement detail already visible in the second pane, the cached
     * announcement at position is shown there in place; the cache key is the profile id followed
     * by the missed flag, e.g. id 42 and true give "42true". Otherwise the detail screen opens
     * with the position and flag as arguments.
     */
    public void showAnnouncementDetail(int position, boolean missed) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer2);
        if (fragment != null && fragment.isVisible() && currentFragment == FragmentsAvailable.ANNOUCEMENT_DETAILS) {
            String profileTag = Profile.getProfileId(this) + missed;
            AnnouncementHistory announcementHistory =
                    (AnnouncementHistory) AlarmHistoryRepository.getAnnouncementCache().getAnnouncements(profileTag).get(position);
            ((AnnouncementHistoryFragment) fragment).showAnnouncement(announcementHistory);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putBoolean("isMissedCall", missed);
            showFragment(FragmentsAvailable.ANNOUCEMENT_DETAILS, bundle);
        }
    }

    /**
     * Chat-tab label from the XMPP state: connecting, then fetching or chat once connected
     * depending on isFetching; every other state shows disconnected.
     */
    public final void updateChatStatusText(XmppConnectionUtils.State state, boolean isFetching) {
        switch (state) {
            case Connecting:
                Logger.debug("Updating State %s", getString(R.string.connecting));
                chatTabLabel.setText(R.string.connecting);
                break;
            case Connected:
                if (isFetching) {
                    Logger.debug("Updating State %s", getString(R.string.fetching));
                    chatTabLabel.setText(R.string.fetching);
                } else {
                    Logger.debug("Updating State %s", getString(R.string.button_chat));
                    chatTabLabel.setText(R.string.button_chat);
                }
                break;
            default:
                Logger.debug("Default State %s", getString(R.string.talk_disconnected));
                chatTabLabel.setText(R.string.talk_disconnected);
                break;
        }
    }

    /**
     * Opens the conversation for sipAddress unless chat is disabled by resource. The contact photo
     * is looked up first and the rest runs in its callback. From any screen but the chat list or
     * chat, the chat list is shown and openChat re-entered so the second pass runs with it
     * current.
     */
    public void openChat(String sipAddress) {
        if (getResources().getBoolean(R.bool.disable_chat)) {
            return;
        }

        final Address address = Factory.instance().createAddress(sipAddress);
        CallActions.lookupContactPhoto(this, address, getContentResolver(), contactPictureUri -> {
            String displayName = address.getDisplayName();
            String pictureUri = contactPictureUri == null ? null : contactPictureUri.toString();

            if (currentFragment != FragmentsAvailable.CHATLIST && currentFragment != FragmentsAvailable.CHAT) {
                showFragment(FragmentsAvailable.CHATLIST, null);
                openChat(sipAddress);
                return;
            }

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer2);

            // On tablets with chat already visible in the second pane nothing more happens;
            // otherwise the chat opens with the URI, plus the display name and photo only when the
            // address carries a display name.
            if (fragment != null && fragment.isVisible() && currentFragment == FragmentsAvailable.CHAT) {
                return;
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("SipUri", sipAddress);

                if (address.getDisplayName() != null) {
                    bundle.putString("DisplayName", displayName);
                    bundle.putString("PictureUri", pictureUri);
                }

                showFragment(FragmentsAvailable.CHAT, bundle);
            }
        });
    }

    /**
     * BREAK and LONG_BREAK share one icon; OFFLINE and any other state use the plain settings
     * icon.
     */
    public final int getPresenceDrawableRes(State capturedState) {
        int presenceIcon;
        switch (capturedState) {
            case AVAILABLE:
                presenceIcon = R.drawable.settings_available;
                break;
            case BREAK:
            case LONG_BREAK:
                presenceIcon = R.drawable.settings_break;
                break;
            case MEETING:
                presenceIcon = R.drawable.settings_meeting;
                break;
            case VACATION:
                presenceIcon = R.drawable.settings_vacation_temp;
                break;
            case OFF_WORK:
                presenceIcon = R.drawable.settings_off_work_temp;
                break;
            case OFFLINE:
                presenceIcon = R.drawable.settings;
                break;
            default:
                presenceIcon = R.drawable.settings;
                break;
        }
        return presenceIcon;
    }

    /**
     * With push-to-talk available the icon and label show the mode in the tab's tag, the call icon
     * with the keypad label for Dialpad and the talk icon and label otherwise; without it, the
     * subclass call icon and keypad label. dialerTabIcon is bound in onResume, so the calls
     * onCreate makes on a fresh start do nothing.
     */
    public final void updateDialerTabIcon() {
        if (dialerTabIcon != null) {
            if (isPttAvailable()) {
                if ((Menu) dialerMenuLayout.getTag() == Menu.Dialpad) {
                    dialerTabIcon.setImageResource(R.drawable.ic_tab_call_ptt);
                    dialerTabLabel.setText(getString(R.string.button_keypad));
                } else {
                    dialerTabIcon.setImageResource(R.drawable.ic_tab_talk_ptt);
                    dialerTabLabel.setText(getString(R.string.button_talk));
                }
            } else {
                dialerTabIcon.setImageResource(getCallTabIcon());
                dialerTabLabel.setText(getString(R.string.button_keypad));
            }
        }
    }

    /**
     * Message-status icon from the XMPP state, only in isUchatApp() builds; states not listed
     * leave it unchanged.
     */
    public void updateXmppStatusIcon(XmppConnectionUtils.State state) {
        if (!DeviceUtils.isUchatApp()) {
            return;
        }
        switch (state) {
            case Connected:
                messageStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.status_connected));
                break;
            case Disconnected:
            case InstantDisconnected:
            case WaitingForNetwork:
                messageStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.status_error));
                break;
            case Connecting:
            case WaitingForRetry:
                messageStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.status_connecting));
                break;
            default:
                break;
        }
    }

    /**
     * Chooses how to add a contact. Outside isUchatApp(), with personal contacts enabled the
     * in-app editor opens; with both personal and phonebook contacts disabled, nothing happens but
     * a log line. In every other case, including every isUchatApp() build, the system
     * insert-contact screen opens with the number.
     */
    public void addContactFromNumber(String sipAddressOrMobileNumber) {
        boolean isPhonebookContactAllowed = FeatureFlags.isPhonebookContactEnabled(this);
        boolean isFrsipContactAllowed = AppSettings.isPersonalEnabled(this);
        if (!DeviceUtils.isUchatApp() && (isFrsipContactAllowed || !isPhonebookContactAllowed)) {
            if (isFrsipContactAllowed) {
                openContactEditor(sipAddressOrMobileNumber);
                return;
            }
            if (isPhonebookContactAllowed && isFrsipContactAllowed) {
                // Chooser: item 0 adds to the phonebook through the system screen, item 1 opens
                // the in-app editor; labels fall back to defaults when the subclass returns 0.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.add_as));
                builder.setPositiveButton(getString(R.string.cancel_add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setItems(new CharSequence[] {
                        getString(getPhonebookLabelRes() == 0 ? R.string.phonebook_contact :
                                getPhonebookLabelRes()),
                        getString(getFrsipContactLabelRes() == 0 ? R.string.frsip_contact :
                                getFrsipContactLabelRes())
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            addContactWithNumber(sipAddressOrMobileNumber);
                            return;
                        }
                        openContactEditor(sipAddressOrMobileNumber);
                    }
                });
                builder.show();
                return;
            }
            Logger.debug("Ignoring add contact. App don't have permission for both local = "
                    + isPhonebookContactAllowed + "and remote = " + isFrsipContactAllowed);
            return;
        }
        addContactWithNumber(sipAddressOrMobileNumber);
    }

    /**
     * Empty here; the chat and login receivers and onResume call it, so a subclass override runs
     * at those points.
     */
    public void refreshChats() {
    }

    /**
     * A chat opened from its notification: the message notifications are taken down.
     */
    @Override
    public void clearNotifications() {
        // Only notifications on the messages channel are cancelled, each by its own tag and id;
        // other channels are left.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (NotificationSetup.MESSAGES_CHANNEL_ID.equals(notification.getNotification().getChannelId())) {
                manager.cancel(notification.getTag(), notification.getId());
            }
        }
    }

    @Override
    public void onBrowserRequested() {
        // Opens getBrowserUrl() through a VIEW intent in the BROWSABLE category.
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        browserIntent.setData(Uri.parse(getBrowserUrl()));
        startActivity(browserIntent);
    }

    /**
     * Posted to the main-thread handler so any thread can call it; the toast uses a custom centred
     * layout carrying the message.
     */
    public void showToast(final String message, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Inflate the Layout
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toastRoot));
                TextView text = (TextView) layout.findViewById(R.id.toastMessage);
                text.setText(message);
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(duration);
                toast.setView(layout);
                toast.show();
            }
        });
    }

    public final void refreshPttDialerTab() {
        updateDialerTabIcon();
    }

    /**
     * Opens history and clears missed calls: resets the core's missed count, cancels the
     * missed-call notification and zeroes the badge. On tablets with a call selected in history
     * its detail opens, using the from URI for incoming calls and the to URI otherwise.
     */
    public final void openHistory() {
        selectedMenu = Menu.History;
        showFragment(FragmentsAvailable.HISTORY, null);
        if (isTablet() && !ConfirmDialog.isOpen) {
            showFragment(FragmentsAvailable.HISTORY, null);
        }
        if (LinphoneManager.getCoreIfAvailable() != null) {
            LinphoneManager.getCoreIfAvailable().resetMissedCallsCount();
        }
        MissedCallNotificationManager notificationManager = MissedCallNotificationManager.INSTANCE;
        notificationManager.cancel(this);
        showMissedCallsBadge(0);
        CallRecord callLog = FrsipHistoryFragment.selectedCallLog;
        if (isTablet() && callLog != null) {
            final Address address;
            if (callLog.getCallDirection()
                    .equals("CallIncoming")) {
                address = Factory.instance().createAddress(callLog.getFromUri());
            } else {
                address = Factory.instance().createAddress(callLog.getToUri());
            }
            openCallDetail(address, callLog);
        }
        // When another sub-tab was selected, this fires onTabSelected, which calls openHistory
        // once more; that second select hits an already selected tab, goes to onTabReselected and
        // does nothing.
        pushToTalkTabs.getTabAt(0).select();
    }

    /**
     * Opens the system contact view for the cursor's current row, built from its CONTACT_ID and
     * LOOKUP_KEY columns; the cursor must sit on a row that has both.
     */
    public void openContactView(Cursor cursor) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        long id = Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
        String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
        Uri uriLookUp = ContactsContract.Contacts.getLookupUri(id, lookupKey);
        intent.setDataAndType(uriLookUp, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivity(intent);
    }

    /**
     * Shows call details, first asking for permission code 5 when the remote party is not already
     * known: in isUchatApp() builds a directory contact, otherwise a fetched contact with a
     * non-empty id. Granted or denied, the detail opens afterwards; a grant only lets
     * showCallDetail search the phonebook.
     */
    public void openCallDetail(final Address addressClicked, final CallRecord callLog) {
        if (DeviceUtils.isUchatApp() &&
                ContactInfo.existsInDirectory(this, addressClicked.getUsername())) {
            Logger.debug("contact exists in dp contacts. showing details directly. UCHAT");
            showCallDetail(addressClicked, callLog);
            return;
        }
        if (!DeviceUtils.isUchatApp() &&
                !FetchContacts.INSTANCE.getContactByNumber((FrsipApplication) getApplication(),
                        addressClicked.getUsername())
                        .getContactId()
                        .isEmpty()) {
            Logger.debug("contact exists in dp contacts. showing details directly");
            showCallDetail(addressClicked, callLog);
            return;
        }
        getPermissionFragment().requestPermission(5,
                new TransferTabListener.TransferTabCallback() {
                    @Override
                    public void onPermissionDenied() {
                        showCallDetail(addressClicked, callLog);
                    }

                    @Override
                    public void onPermissionGranted() {
                        showCallDetail(addressClicked, callLog);
                    }
                });
    }

    /**
     * Posts the chat badge update: a positive count is shown, at text size 12 above 99 and 20
     * otherwise (e.g. 150 shows "150" at 12), with a bounce unless animations are off; zero or
     * less hides it.
     */
    public final void showMissedChatsBadge(final int missedChats) {
        Logger.debug("displayMissedChats get called, current " + missedChats);
        handler.post(new Runnable() {
            @Override public void run() {
                if (missedChats > 0) {
                    missedChatsText.setText("" + missedChats);
                    if (missedChats > 99) {
                        missedChatsText.setTextSize(12);
                    } else {
                        missedChatsText.setTextSize(20);
                    }
                    missedChatsText.setVisibility(View.VISIBLE);
                    if (!animationsDisabled) {
                        missedChatsText.startAnimation(AnimationUtils.loadAnimation(RootMainActivity.this, R.anim.bounce));
                    }
                } else {
                    missedChatsText.clearAnimation();
                    missedChatsText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Posts the call badge update. The number shown adds the stored voicemail count for the
     * current user to missedCalls, e.g. 3 missed and 2 voicemails show "5", while missedCallCount
     * keeps only the calls. Size and bounce follow the chat badge; an exception is logged instead
     * of escaping the posted task.
     */
    public final void showMissedCallsBadge(final int missedCalls) {
        handler.post(() -> {
            try {
                int missedCallsAndVoicemail = AppSettings.getVoicemailCount(RootMainActivity.this, Profile.getUsername(RootMainActivity.this)) + missedCalls;
                missedCallCount = missedCalls;
                if (missedCallsText != null) {
                    if (missedCallsAndVoicemail > 0) {
                        missedCallsText.setText("" + missedCallsAndVoicemail);
                        if (missedCallsAndVoicemail > 99) {
                            missedCallsText.setTextSize(12);
                        } else {
                            missedCallsText.setTextSize(20);
                        }
                        missedCallsText.setVisibility(View.VISIBLE);
                        if (!animationsDisabled) {
                            missedCallsText.startAnimation(AnimationUtils.loadAnimation(
                                    RootMainActivity.this, R.anim.bounce));
                        }
                    } else {
                        missedCallsText.clearAnimation();
                        missedCallsText.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                Logger.info("Exception: " + e);
            }
        });
    }

    /**
     * Redraws the push-to-talk unread badge when push-to-talk is licensed and its manager exists;
     * the count is taken inside the posted task on the UI thread, and failures there are only
     * printed.
     */
    public void updatePttUnreadBadge() {
        if (!AppSettings.isPttLicensed(this) || ((RootApplication) getApplication()).getPushToTalkManager() == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = RootMainActivity.this;
                    int pttMessagesUnread =
                            PttMessageCounter.countUnread(activity,
                                    ((RootApplication) activity.getApplication()).getPushToTalkManager());
                    if (pttMessagesUnread > 0) {
                        if (pttMessagesUnread > 99) {
                            pttUnreadCountText.setTextSize(12);
                        } else {
                            pttUnreadCountText.setTextSize(20);
                        }
                        pttUnreadCountText.setVisibility(View.VISIBLE);
                        pttUnreadCountText.setText("" + pttMessagesUnread);
                        if (!animationsDisabled) {
                            pttUnreadCountText.startAnimation(AnimationUtils.loadAnimation(
                                    RootMainActivity.this, R.anim.bounce));
                        }
                    } else {
                        pttUnreadCountText.clearAnimation();
                        pttUnreadCountText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Push-to-talk counts as available only with a license and the has-PTT-group preference, which
     * defaults to false.
     */
    public final boolean isPttAvailable() {
        return AppSettings.isPttLicensed(this) &&
                isPttGroupEnabled();
    }

    public void openTalk() {
        selectedMenu = Menu.Talk;
        showFragment(FragmentsAvailable.TALK, null);
    }

    public final Boolean isPttGroupEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_has_ptt_group), false);
    }

    /**
     * Ends a calibration: removes the listener and closes the progress dialog. Done enables echo
     * cancellation; DoneNoEcho disables it and turns on the echo limiter; both mark calibration
     * done and the canceller working. Failed marks it not working and shows the retry dialog
     * without marking calibration done. The saved output devices are restored afterwards; with no
     * core nothing happens.
     */
    public void handleEchoCalibrationResult(EcCalibratorStatus status, int delayMs) {
        Logger.info("Echo Calibration Finished");
        Core core = LinphoneManager.getCoreIfAvailable();
        if (core != null) {
            core.removeListener(echoCalibrationListener);
            if (echoProgressDialog != null) echoProgressDialog.dismiss();

            switch (status) {
                case Done:
                    Logger.info("EchoCalibration Status : Done with delay %s ms", delayMs);
                    core.setEchoCancellationEnabled(true);
                    AppSettings.setEchoCalibrationDone(this, true);
                    AppSettings.setEchoCancellerWorking(this, true);
                    break;
                case Failed:
                    Logger.info("EchoCalibration Status : Failed");
                    showEchoCalibrationFailDialog();
                    AppSettings.setEchoCancellerWorking(this, false);
                    break;
                case DoneNoEcho:
                    Logger.info("EchoCalibration Status : Done NoEcho");
                    core.setEchoCancellationEnabled(false);
                    core.setEchoLimiterEnabled(true);
                    AppSettings.setEchoCalibrationDone(this, true);
                    AppSettings.setEchoCancellerWorking(this, true);
                    break;
                case InProgress:
                    Logger.info("EchoCalibration Status : InProgress");
                    break;
                default:
                    break;
            }
            restoreAudioDevices();
        }
    }

    /**
     * Finds the tab layouts and attaches their click listeners. The dialer tab's tag starts at
     * Dialpad, which dialerClickListener and updateDialerTabIcon read; onCreate calls this before
     * the start-up code that may set it to Talk.
     */
    public final void bindViews() {
        historyMenuLayout = (RelativeLayout) findViewById(R.id.menu_history_layout);
        historyMenuLayout.setOnClickListener(historyClickListener);
        contactsMenuLayout = (RelativeLayout) findViewById(R.id.menu_contacts_layout);
        contactsMenuLayout.setOnClickListener(contactsClickListener);
        dialerMenuLayout = (RelativeLayout) findViewById(R.id.menu_dialer_layout);
        dialerMenuLayout.setOnClickListener(dialerClickListener);
        dialerMenuLayout.setTag(Menu.Dialpad);
        settingsMenuLayout = (RelativeLayout) findViewById(R.id.menu_settings_layout);
        settingsMenuLayout.setOnClickListener(settingsClickListener);
        chatMenuLayout = (RelativeLayout) findViewById(R.id.menu_chat_layout);
        chatMenuLayout.setOnClickListener(chatClickListener);
        aboutMenuLayout = (RelativeLayout) findViewById(R.id.menu_about_layout);
        aboutMenuLayout.setOnClickListener(aboutClickListener);
        talkMenuLayout = (RelativeLayout) findViewById(R.id.menu_talk_layout);
        talkMenuLayout.setOnClickListener(talkClickListener);
        completeChatLayout = (RelativeLayout) findViewById(R.id.completeChat);
        missedCallsText = (TextView) findViewById(R.id.missedCalls);
        missedChatsText = (TextView) findViewById(R.id.missedChats);
        pttUnreadCountText = (TextView) findViewById(R.id.tvPttUnreadCount);
    }

    /**
     * Like openContactView, but opens the system editor for the contact.
     */
    public void openContactEditorFromCursor(Cursor cursor) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        long id = Long.parseLong(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
        String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
        Uri uriLookUp = ContactsContract.Contacts.getLookupUri(id, lookupKey);
        intent.setDataAndType(uriLookUp, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivity(intent);
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Routes output to the speaker from the core's regular device list; with more than one speaker
     * the last one wins.
     */
    public void selectSpeakerOutput() {
        AudioDevice[] audioDevices = LinphoneManager.getCore()
                .getAudioDevices();
        for (AudioDevice audioDevice : audioDevices) {
            if (audioDevice.getType() == AudioDevice.Type.Speaker) {
                LinphoneManager.getCore().setOutputAudioDevice(audioDevice);
            }
        }
    }

    public boolean isMenuAtTop() {
        return true;
    }

    /**
     * Builds the call-detail screen for a log entry after the contact-photo lookup. The shown name
     * starts as the log's name for the remote side, is replaced by a phonebook match when
     * permission code 5 is granted, then by a directory or fetched-contact match, so the last
     * match wins. On tablets with the detail already showing it is updated in place; otherwise a
     * new detail screen gets the values as arguments.
     */
    public final void showCallDetail(final Address addressClicked, final CallRecord callLog) {
        CallActions.lookupContactPhoto(this, addressClicked, getContentResolver(), contactPictureUri -> {
            String remoteUri;
            String displayName;

            if (callLog.getCallDirection().equals("CallIncoming")) {
                remoteUri = callLog.getFromUri();
                displayName = callLog.getFromDisplayName();
            } else {
                displayName = callLog.getToDisplayName();
                remoteUri = callLog.getToUri();
            }
            final Address address = Factory.instance().createAddress(remoteUri);
            boolean hasContactsPermission = PermissionUtils.isGranted(RootMainActivity.this, 5);
            String contactName;
            boolean foundInPhonebook;
            // look up in phonebook contact list
            if (hasContactsPermission && !(contactName = new PhonebookLookup(RootMainActivity.this,
                    address.getUsername(), address.getDomain(), getContentResolver()).getDisplayName()).isEmpty()) {
                Logger.debug("found contact in local contact");
                displayName = contactName;
                foundInPhonebook = true;
            } else {
                foundInPhonebook = false;
            }

            String extension = address.getUsername();
            boolean foundInSipContacts;

            if (TextUtils.isEmpty(extension)) {
                Logger.info("Unable to extension number from linphoneAddress: %s", address);
                foundInSipContacts = false;
            } else {
                // look up in contact list
                String sipContactName;
                if (DeviceUtils.isUchatApp()) {
                    sipContactName = new ContactInfo(RootMainActivity.this).getDisplayName(extension);
                } else {
                    sipContactName = FetchContacts.INSTANCE.getContactByNumber(
                            (FrsipApplication) getApplication(), extension)
                            .getDisplayName(RootMainActivity.this);
                }

                if (!sipContactName.isEmpty()) {
                    displayName = sipContactName;
                }

                foundInSipContacts = !sipContactName.isEmpty();

                if (!sipContactName.isEmpty()) {
                    Logger.debug("found contact in sip contact");
                }
            }

            final String callStatus;

            // Outgoing calls are always "Outgoing"; other directions are "Missed" or "Incoming" by
            // the log's status.
            if (callLog.getCallDirection().equals("CallOutgoing")) {
                callStatus = "Outgoing";
            } else {
                if (callLog.getCallStatus().equals("Missed")) {
                    callStatus = "Missed";
                } else {
                    callStatus = "Incoming";
                }
            }
            String secDurationToMinSec = formatCallDuration(callLog.getCallDuration());

            String callDatetime = String.valueOf(callLog.getTimeStamp());
            String number = addressClicked.getUsername();
            // Outside the profile's domain, the server domain and internal domains, the number
            // shown is the formatted address instead of just the user part.
            if (!addressClicked.getDomain().equals(Profile.getDomain(RootMainActivity.this)) &&
                    !addressClicked.getDomain()
                            .equals(Profile.getServerDomain(RootMainActivity.this)) &&
                    !AppSettings.isInternalDomain(addressClicked.getDomain())) {
                number = CallActions.formatAddress(addressClicked);
            }

            String pictureUri = contactPictureUri == null ? null : contactPictureUri.toString();

            Fragment fragment =
                    getSupportFragmentManager().findFragmentById(R.id.fragmentContainer2);
            if (fragment != null && fragment.isVisible() &&
                    currentFragment == FragmentsAvailable.HISTORY_DETAIL) {
                ((CallDetailFragment) fragment).update(addressClicked.asStringUriOnly(), displayName, pictureUri,
                        callStatus, secDurationToMinSec, callDatetime, foundInPhonebook, callLog.getVideoCall());
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("SipUri", addressClicked.asStringUriOnly());
                bundle.putString("number", number);
                if (displayName != null) {
                    bundle.putString("DisplayName", displayName);
                    bundle.putString("PictureUri", pictureUri);
                }
                bundle.putString("CallStatus", callStatus);
                bundle.putString("CallTime", secDurationToMinSec);
                bundle.putString("CallDate", callDatetime);
                // isAdded is true only when the name was found in both the phonebook and the SIP
                // contacts.
                bundle.putBoolean("isAdded", foundInPhonebook && foundInSipContacts);
                bundle.putBoolean("isVideoCall", callLog.getVideoCall());
                showFragment(FragmentsAvailable.HISTORY_DETAIL, bundle);
            }
        });
    }

    /**
     * Order matters: the speaker is selected, the listener attached before calibration starts so
     * no result is missed, and the progress dialog shown; with no core it does nothing.
     */
    public final void startEchoCalibration() {
        Core core = LinphoneManager.getCoreIfAvailable();
        if (core != null) {
            selectSpeakerOutput();
            core.addListener(echoCalibrationListener);
            showEchoPerformingDialog();
            Logger.info("Calibrating Echo Canceller");
            core.startEchoCancellerCalibration();
        }
    }

    /**
     * Clears the dialer's typed address once no calls remain and the dialer view exists.
     */
    public void clearDialerIfIdle() {
        DialerFragment dialerFragment = DialerFragment.getInstance();
        Core core = LinphoneManager.getCore();

        if (core != null && core.getCallsNb() < 1) {
            if (dialerFragment != null && dialerFragment.getView() != null) {
                dialerFragment.clearAddressText();
            }
        }
    }

    @Override
    public void onAboutRequested() {
        showAbout();
    }

    public void signOutAndExit() {
        ((RootApplication) getApplication()).signOut(true, FrsipApplication.SignOutType.EXIT);
    }

    public final void unselectAllMenus() {
        unSelectAll(historyMenuLayout);
        unSelectAll(contactsMenuLayout);
        unSelectAll(dialerMenuLayout);
        unSelectAll(settingsMenuLayout);
        unSelectAll(chatMenuLayout);
        unSelectAll(aboutMenuLayout);
        unSelectAll(talkMenuLayout);
    }

    /**
     * Puts back the output devices saved by showEchoCalibrationDialog; called after a result or a
     * cancel.
     */
    public final void restoreAudioDevices() {
        Core core = LinphoneManager.getCoreIfAvailable();
        if (core != null) {
            core.setOutputAudioDevice(savedOutputDevice);
            core.setDefaultOutputAudioDevice(savedDefaultOutputDevice);
        }
    }

    /**
     * Tabs; onRestoreInstanceState compares ordinal() with 3, so the order of these constants
     * matters (Settings is index 3).
     */
    public enum Menu {
        Dialpad, Contacts, History, Settings, Chat, About, Talk
    }

    /**
     * Routes activity results: 123 with result 1 either signs out and exits or opens the screen
     * named in FragmentToDisplay without animation; 294 and 291 go to the image chooser listener;
     * 6906 signs out when the change-password screen reports logout; 155 with the picked result
     * sends a pick-up notification for parkingSpot and toasts the outcome. Anything else goes to
     * super.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LinphoneManager.getCoreIfAvailable();

        if (resultCode == 1 && requestCode == 123) {
            if (data.getExtras()
                    .getBoolean("Exit", false)) {
                signOutAndExit();
            } else {
                final FragmentsAvailable fragmentToDisplay =
                        (FragmentsAvailable) data.getExtras()
                                .getSerializable("FragmentToDisplay");
                switchFragment(fragmentToDisplay, null, true);
                // setCurrentFragment also clears every tab's selection.
                setCurrentFragment(fragmentToDisplay);
            }
        } else if ((requestCode == 294 || requestCode == 291) && resultCode == RESULT_OK) {
            if (activityResultListener != null) {
                activityResultListener.submit(requestCode, data);
            }
        } else if (requestCode == 6906 && resultCode == RESULT_OK) {
            Logger.debug("Password Logout Button Clicked.");
            boolean passwordResetLogout = data.getExtras().getBoolean("logout", false);
            if (passwordResetLogout && getApplication() instanceof RootApplication) {
                ((RootApplication) getApplication()).requestSignOut(true);
            }
        } else if (requestCode == 155 && resultCode == IntentExtras.getPickedResultCode()) {
            String name = data.getStringExtra(IntentExtras.getNameKey());
            String number = data.getStringExtra(IntentExtras.getNumberKey());
            String username = data.getStringExtra(IntentExtras.getUserKey());
            Logger.debug("name : %s", name);
            Logger.debug("number : %s", number);
            Logger.info("user : %s", username);
            // Only a picked user with a username gets the notification; the picked name fills the
            // success toast.
            if (username != null) {
                SendNotification.Companion.send(getFrsipApplication(), username,
                        getString(R.string.pick_up_call_msg, parkingSpot),
                        new SendNotification.Callback() {
                            @Override public void onFailure(String s) {
                                ToastUtils.showError(RootMainActivity.this, s);
                            }

                            @Override public void onSuccess(String s) {
                                String successMsg =
                                        getString(R.string.notification_success_msg, name);
                                ToastUtils.showSuccess(RootMainActivity.this, successMsg);
                            }
                        });
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keypad devices ignore back here. From the dialer the activity finishes, detail screens go
     * back to their lists, corporate contacts and group lists use the back stack, and any other
     * screen returns to the dialpad.
     */
    @Override
    public void onBackPressed() {
        if(AppSettings.isKeypadDevice())
            return;

        if (currentFragment == FragmentsAvailable.DIALER) {
            finish();
        } else if (currentFragment == FragmentsAvailable.ALARM_HISTORY_DETAILS) {
            showFragment(FragmentsAvailable.ALARM_HISTORY, null);
        } else if (currentFragment == FragmentsAvailable.ANNOUCEMENT_DETAILS) {
            showFragment(FragmentsAvailable.ANNOUCEMENT, null);
        } else if (currentFragment != FragmentsAvailable.CONTACTS_CORP &&
                currentFragment != FragmentsAvailable.CONTACTS_CORP_DETAIL &&
                currentFragment != FragmentsAvailable.PUBLIC_GROUPS &&
                currentFragment != FragmentsAvailable.PRIVATE_GROUPS) {
            showDialpad();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Subclass factories for the fragments switchFragment and onCreate place.
     */
    public abstract ConversationListFragment createChatListFragment();

    public abstract ContactsFragment createContactsFragment();

    public abstract CallDetailFragment createCallDetailFragment();

    public abstract Fragment createAboutFragment();

    public abstract DialerFragment createDialerFragment();

    public abstract Fragment createHistoryFragment();

    public abstract BaseFragment createAlarmHistoryFragment();

    public abstract Fragment createAlarmDetailFragment();

    /**
     * Used only for the settings screen in isUchatApp() builds.
     */
    public abstract SettingsFragment createSettingsFragment(ScheduleRepository settingsRepository,
                                               boolean managePttGroups, boolean enableSecretCodes, SettingsContract.SettingsCallback callback);

    /**
     * Start-up. An ongoing call is checked first; a logged-out user then goes to the splash
     * activity and this one finishes before any layout exists. After that the layout, tab views,
     * first screen, menu, push-to-talk history tabs, status views, permission requests and
     * observers are set up, and launch intents for dialling, deep links, missed calls and contact
     * picking are handled.
     */
    @Override
    public void onCreate(Bundle domain) {
        super.onCreate(domain);
        // First, so every later permission request has a fragment to go through.
        setupPermissionFragment();
        rootApplicationRef = ((RootApplication) getApplication());

        resumeOngoingCall();

        ((RootApplication) getApplication()).onMainActivityCreated();

        if (!AppSettings.isLoggedIn(this)) {
            Intent intent = new Intent(RootMainActivity.this, getSplashActivityClass());
            startActivity(intent);
            finish();
            return;
        }

        setContentView(getLayoutResId());

        loaderView = findViewById(R.id.loaderView);

        // A 0 from the subclass falls back to black.
        int statusBarColor =
                getStatusBarColorRes() == 0 ? android.R.color.black : getStatusBarColorRes();

        AppSettings.setStatusBarColor(this, statusBarColor);
        EdgeToEdgeHelper.setApplyInsetPadding(true);
        EdgeToEdgeHelper.setStatusBarColor(getResources().getColor(statusBarColor));

        bindViews();

        // ChatList
        if (FeatureFlags.isChatOnly(this)) {
        // Chat-only builds start on the conversation list; fragments are only added when there is
        // no saved state, because otherwise the FragmentManager restores them.
        requestedFragment = FragmentsAvailable.CHATLIST;
        currentFragment = FragmentsAvailable.CHATLIST;
        if (domain == null) {
            if (findViewById(R.id.fragmentContainer) != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ftfragments = fragmentManager.beginTransaction();
                ConversationListFragment fragment = createChatListFragment();
                ftfragments.add(R.id.fragmentContainer, fragment).commit();
                setCurrentFragment(FragmentsAvailable.CHATLIST);
            }
        }
        } else {
        // With push-to-talk available, talk opens first unless the dialer was shown last, as
        // recorded by dialerClickListener.
        if (isPttAvailable() && !PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_is_dialer_shown_last), false)) {
            currentFragment = FragmentsAvailable.TALK;
            requestedFragment = FragmentsAvailable.TALK;
            openTalk();
            dialerMenuLayout.setTag(Menu.Talk);
            updateDialerTabIcon();
        } else {
            //Loading the main fragment
            requestedFragment = FragmentsAvailable.DIALER;
            currentFragment = FragmentsAvailable.DIALER;
            if (domain == null) {
                if (findViewById(R.id.fragmentContainer) != null) {
                    dialerFragment = createDialerFragment();

                    // The dialer receives the launch intent's extras as its arguments.
                    dialerFragment.setArguments(getIntent().getExtras());

                    FragmentManager fragmentManager = getSupportFragmentManager();

                    FragmentTransaction ftfragments = fragmentManager.beginTransaction();
                    ftfragments.add(R.id.fragmentContainer, dialerFragment).commit();
                    setCurrentFragment(FragmentsAvailable.DIALER);
                }
            }
        }
    }

        showMissedCallsBadge(MissedCallNotificationManager.INSTANCE.getMissedCallCount(this));

        // 90 and 270 are swapped before reaching the core, e.g. a reported 90 is set as 270; 0 and
        // 180 pass through.
        int rotation = DisplayUtils.getRotation(getWindowManager().getDefaultDisplay());

        if (rotation == 270) {
            rotation = 90;
        } else if (rotation == 90) {
            rotation = 270;
        }

        if (LinphoneManager.getCore() != null) {
            LinphoneManager.getCore().setDeviceRotation(rotation);
        }
        lastRotation = rotation;

        readAnimationPrefs();
        mainMenuLayout = (LinearLayout) findViewById(R.id.llMainMenu);

        // A 0 from the subclass falls back to black for both the menu and the sub-tabs.
        int color = getMenuBackgroundColorRes() == 0 ? android.R.color.black :
                getMenuBackgroundColorRes();

        mainMenuLayout.setBackgroundColor(ContextCompat.getColor(this, color));
        screenLayout = (LinearLayout) findViewById(R.id.llScreen);
        updateMenuLayout();

        // History sub-tabs: position 0 opens call history, 1 alarm history, 2 announcements.
        // Hidden until setTabBarVisible shows them.
        pushToTalkTabs = (TabLayout) findViewById(R.id.tlPushToTalkHistory);
        pushToTalkTabs.setVisibility(View.GONE);
        pushToTalkTabs.setBackgroundColor(ContextCompat.getColor(this, color));
        pushToTalkTabs.addTab(pushToTalkTabs.newTab().setText(getString(R.string.call)));
        pushToTalkTabs.addTab(pushToTalkTabs.newTab().setText(R.string.alarm));
        pushToTalkTabs.addTab(pushToTalkTabs.newTab().setText(R.string.broadcast_message2));
        pushToTalkTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                int position = pushToTalkTabs.getSelectedTabPosition();
                switch (position) {
                    case 0:
                        openHistory();
                        break;
                    case 1:
                        showFragment(FragmentsAvailable.ALARM_HISTORY, null);
                        break;
                    case 2:
                        showFragment(FragmentsAvailable.ANNOUCEMENT, null);
                        break;
                }
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        chatTabLabel = (TextView) findViewById(R.id.tvChatTabLabel);

        if (LinphoneManager.getInstance() != null) {
            registrationState = LinphoneManager.getInstance()
                    .getRegistrationState();
        }

        // Registers for core callbacks; onDestroy removes this listener.
        LinphoneManager.addListener(this);

        Core core = LinphoneManager.getCoreIfAvailable();
       // The healthcare home page opens at start-up unless coming back from the call screen or a
       // call is active.
       if(! getIntent().getBooleanExtra("com.welsanor.call.FrsipCallScreenActivity.FROM_CALL",false) && (core == null || core.getCallsNb() == 0)){
          onHealthCareHomePageClicked(null);
      }

        statusView = findViewById(R.id.vStatus);
        connectionStatusText = (TextView) findViewById(R.id.tvConnectionStatus);
        messageStatusImage = (ImageView) findViewById(R.id.ivMessageStatus);
        callStatusImage = (ImageView) findViewById(R.id.ivCallStatus);

        // Set initial UI states.
        updateConnectionStatus(registrationState, ApiClient.getRegistrationResult(this));
        final XmppConnectionUtils.State xmppState = XmppConnectionUtils.getInstance(RootMainActivity.this).getState();
        final boolean isFetching = ChatMessageManager.getInstance(RootMainActivity.this).isFetching();
        updateXmppStatusIcon(xmppState);
        updateChatStatusText(xmppState, isFetching);
        String defaultPhoneNumber = Profile.getDefaultPhoneNumber(this);
        if (!defaultPhoneNumber.isEmpty()) {
            updateRegistrationIcon(registrationState);
        }

        // Falls back to the menu background resource when the subclass returns 0; the status view
        // below does the same.
        int connectionBgColor = getConnectionBgRes() == 0 ? getMenuBackgroundColorRes() : getConnectionBgRes();
        connectionStatusText.setBackground(ContextCompat.getDrawable(this, connectionBgColor));

        int statusViewBgColor =
                getStatusBarBgRes() == 0 ? getMenuBackgroundColorRes() : getStatusBarBgRes();
        statusView.setBackground(ContextCompat.getDrawable(this, statusViewBgColor));
        statusView.setVisibility(DeviceUtils.isUchatApp() ? View.VISIBLE : View.GONE);

        // Posted so the permission requests run after onCreate returns. Only codes not yet granted
        // join the batch, the location and push-to-talk codes only when those features apply; 11,
        // 6 and 15 are requested one by one, and 8 only for healthcare or BMS builds.
        new Handler().post(() -> {
            // Init App Permissions
            ArrayList<Integer> permissions = new ArrayList<Integer>();
            if (!PermissionUtils.isGranted(RootMainActivity.this, 13)) {
                permissions.add(13);
            }
            if (!PermissionUtils.isGranted(RootMainActivity.this, 5)) {
                permissions.add(5);
            }
            if (!PermissionUtils.isGranted(RootMainActivity.this, 3)) {
                permissions.add(3);
            }
            if (!PermissionUtils.isGranted(RootMainActivity.this, 12)) {
                permissions.add(12);
            }
            if (FeatureFlags.isLocationServiceEnabled(RootMainActivity.this) && !PermissionUtils.isGranted(
                    RootMainActivity.this, 4)) {
                permissions.add(4);
            }
            if (AppSettings.isPttLicensed(RootMainActivity.this) && !PermissionUtils.isGranted(
                    RootMainActivity.this, 14)) {
                permissions.add(14);
            }

            permissionFragment.requestPermissions(permissions.toArray(new Integer[permissions.size()]), null);
            permissionFragment.requestPermission(11, null);
            permissionFragment.requestPermission(6, null);
            permissionFragment.requestPermission(15, null);
            if (DeviceUtils.isHealthCare() ||
                    AppSettings.isBmsLicensed(getApplicationContext())) {
                permissionFragment.requestPermission(8, null);
            }
        });

        // Both may fill pendingNumber; the deep link runs second.
        handleDialIntent(getIntent());
        handleDeepLinkNumber(getIntent());

        viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        // The missed-chat LiveData drives the chat badge; onResume and MessageReadReceiver ask the
        // view model to refresh it.
        viewModel.getMissedChats().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                showMissedChatsBadge(integer);
            }
        });
        // The migration snackbar is created on the first update that finds the top layout, with a
        // progress bar added beside its text, then shown while migration runs and dismissed when
        // it ends.
        MessageMigration.INSTANCE.isMigrating().observe(this, isMigrating -> {
            View topLayout = RootMainActivity.this.findViewById(R.id.topLayout);
            if (migrationSnackbar == null && topLayout != null) {
                migrationSnackbar =
                        Snackbar.make(topLayout, "Migrating messages. Please wait", Snackbar.LENGTH_INDEFINITE);
                ViewGroup contentLay = (ViewGroup) migrationSnackbar.getView()
                        .findViewById(
                                com.google.android.material.R.id.snackbar_text).getParent();
                contentLay.addView(new ProgressBar(this));
            }

            if (migrationSnackbar != null) {
                if (isMigrating) {
                    migrationSnackbar.show();
                } else {
                    migrationSnackbar.dismiss();
                }
            }
        });
        updateDialerTabIcon();

        if (AppSettings.isCallParkingEnabled(this)) {
            callParkingManager = CallParkingManager.getInstance(getFrsipApplication());

            // A reported parking timeout resets the parked and notified flags.
            callParkingManager.getParkingTimeout().observe(this, isParkingTimeout -> {
                if (isParkingTimeout) {
                    callParkingManager.setParked(false);
                    callParkingManager.setNotified(false);
                }
            });
        }

        handleMissedCallIntent(getIntent());
        // Opened with a title to choose a contact: the contacts list hands the chosen one back.
        if (getIntent().hasExtra(IntentExtras.getTitleKey())) {
            showFragment(FragmentsAvailable.CONTACTS, null);
        }
    }

    abstract public Class<? extends FrsipCallScreenActivity> getCallScreenClass();

    abstract public String getProviderAuthority();

    abstract public String getAccountName();

    abstract public String getAccountType();

    abstract public Class<? extends RootSplashActivity> getSplashActivityClass();

    abstract public Class<? extends RootSettingsCategoryActivity> getSettingsActivityClass();

    abstract public Class<? extends FrsipWebActivity> getWebActivityClass();

    abstract public Class<? extends RootChangePasswordActivity> getChangePasswordClass();

    /**
     * These resource getters return 0 to ask for a built-in default, as the lookups in onCreate
     * and onResume show.
     */
    abstract public int getMenuBackgroundColorRes();

    abstract public int getStatusBarColorRes();

    abstract public int getStatusBarBgRes();

    abstract public int getConnectionBgRes();

    abstract public int getTabTextColorRes();

    abstract public int getTabIndicatorColorRes();

    abstract public int getFrsipContactLabelRes();

    abstract public int getPhonebookLabelRes();

    abstract public int getCallTabIconRes();

    abstract public int getHistoryIconRes();

    abstract public int getContactsIconRes();

    abstract public int getChatIconRes();

    abstract public int getSettingsIconRes();

    abstract public String getBrowserUrl();

    /**
     * Opens the healthcare home page in the subclass web activity; non-healthcare builds and a
     * stored "null" URL do nothing. onCreate also calls it with a null view.
     */
    public void onHealthCareHomePageClicked(View view) {
        String homePageUrl = AppSettings.getHealthcareHomeUrl(this);

        if (!DeviceUtils.isHealthCare() || "null".equalsIgnoreCase(homePageUrl)) {
            return;
        }
        Intent intent = new Intent(this, getWebActivityClass());
        intent.putExtra("url", homePageUrl);
        intent.putExtra("com.welsanor.key.is_showing_home_page", true);
        intent.putExtra("com.welsanor.key.handle-custom-url-scheme", true);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 135) {
            // Key code 135, or 142 with scan code 248, starts talking in the current push-to-talk
            // group (when push-to-talk is licensed). onKeyUp stops it on the same codes.
            RootApplication application = (RootApplication) getApplication();
            if (application.getPushToTalkManager() != null) {
                application.getPushToTalkManager().startTalking(application.getCurrentPttGroup());
            }
        } else if (keyCode == 142 && event.getScanCode() == 248) {
            RootApplication application = (RootApplication) getApplication();
            if (application.getPushToTalkManager() != null) {
                application.getPushToTalkManager().startTalking(application.getCurrentPttGroup());
            }
        }
        // The event always goes on to super, so this never consumes a key itself.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On keypad devices KeypadController gets the key first; a key it does not handle goes
     * straight to super without the push-to-talk check, and one it handles still falls through to
     * it. Talking stops on the same codes onKeyDown starts it.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppSettings.isKeypadDevice() && !KeypadController.handleKeyEvent(keyCode,
                (DialerFragment) dialerFragment, this)) {
            return super.onKeyUp(keyCode, event);
        }

        if (keyCode == 135) {
            RootApplication application = (RootApplication) getApplication();
            if (application.getPushToTalkManager() != null) {
                application.getPushToTalkManager().stopTalking(application.getCurrentPttGroup());
            }
        } else if (keyCode == 142 && event.getScanCode() == 248) {
            RootApplication application = (RootApplication) getApplication();
            if (application.getPushToTalkManager() != null) {
                application.getPushToTalkManager().stopTalking(application.getCurrentPttGroup());
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * A new launch of the running activity. A GoToChat intent opens that chat; otherwise, unless
     * it carries the call-list extra, an active call brings back the call screen for CallManager's
     * current call or, with none set, the last call in the core's list. Dial, deep-link and
     * missed-call extras are then handled for every new intent. setIntent is not called, so
     * getIntent() still returns the original launch intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        hasNewIntent = true;
        Bundle extras = intent.getExtras();

        if (extras != null && extras.getBoolean("GoToChat", false)) {
            String jid = extras.getString("ChatContactSipUri");
            openChat(jid);
        } else if (!handleCallListExtra(extras) &&
                LinphoneManager.getCore() != null &&
                LinphoneManager.getCore().getCalls().length > 0) {
            Call[] calls = LinphoneManager.getCore().getCalls();
            if (calls.length > 0) {
                Call call = calls[calls.length - 1];
                Call mCurrentCall = CallManager.getInstance().getCurrentCall();
                if (mCurrentCall != null) {
                    call = mCurrentCall;
                }

                boolean isIncoming = CallManager.isCallIncoming(call);
                boolean isVideoCall = call.getCurrentParams().isVideoEnabled();
                startCallActivity(isIncoming, isVideoCall);
            }
        }

        handleDialIntent(intent);
        handleDeepLinkNumber(intent);

        handleMissedCallIntent(intent);
    }

    /**
     * The Up item on alarm or announcement details returns to the matching list; the item still
     * goes on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (currentFragment == FragmentsAvailable.ALARM_HISTORY_DETAILS) {
            showFragment(FragmentsAvailable.ALARM_HISTORY, null);
        } else if (currentFragment == FragmentsAvailable.ANNOUCEMENT_DETAILS) {
            showFragment(FragmentsAvailable.ANNOUCEMENT, null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears hasNewIntent and the phonebook prompt flag, then unregisters the receivers registered
     * in onResume except callParkingReceiver and unregisterDeviceReceiver, which stay until
     * onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("onPause()");
        hasNewIntent = false;
        shouldCheckPhonebook = false;

        try {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(chatReceiver);
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(loginFinishedReceiver);
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(registerDeviceReceiver);
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(dozeModeReceiver);
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(missedPttReceiver);
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(xmppStateReceiver);
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(networkChangeReceiver);
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(fetchingMessagesReceiver);
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(noPttGroupReceiver);
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(pttUiReceiver);
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(messageReadReceiver);
        } catch (IllegalArgumentException e) {
            Logger.error(e, "Failed to unregister receiver.");
        }
        rootApplicationRef.refresh();
    }

    /**
     * Restores the names saved in onSaveInstanceState; when the saved tab was Settings (ordinal 3)
     * the settings screen is shown again.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            currentFragment = FragmentsAvailable.valueOf(
                    savedInstanceState.getString("currentFragment"));
            selectedMenu = Menu.valueOf(savedInstanceState.getString("mSelectedMenu"));

            if (selectedMenu.ordinal() == 3) {
                showSettings();
            }
        }
    }

    /**
     * Refreshes the screen each time the activity comes to the front: DND icon, password expiry,
     * badges, tab icons and colours, presence, status icons and receivers. It also syncs contacts,
     * the linked account and call waiting, and may start echo calibration.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Show the DND icon if needed
        final boolean isDndOn = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_dnd", false);
        findViewById(R.id.ivDndSettings).setVisibility(isDndOn ? View.VISIBLE : View.GONE);

        checkPasswordExpiry();

        viewModel.refreshMissedChats();

        // Tab icons, labels and indicators are looked up on every resume; until the first resume
        // they are null, which updateDialerTabIcon checks for.
        historyTabIcon = (ImageView) findViewById(R.id.ivHistoryTab);
        contactsTabIcon = (ImageView) findViewById(R.id.ivContactsTab);
        dialerTabIcon = (ImageView) findViewById(R.id.ivDialerTab);
        chatTabIcon = (ImageView) findViewById(R.id.ivChatTab);
        settingsTabIcon = (ImageView) findViewById(R.id.ivSettingsTab);

        historyTabLabel = (TextView) findViewById(R.id.tvHistoryTabLabel);
        contactsTabLabel = (TextView) findViewById(R.id.tvContactsTabLabel);
        dialerTabLabel = (TextView) findViewById(R.id.tvDialerTabLabel);
        chatTabTextLabel = (TextView) findViewById(R.id.tvChatTabLabel);
        settingsTabLabel = (TextView) findViewById(R.id.tvSettingsTabLabel);

        historyTabIndicator = findViewById(R.id.vHistoryTabIndicator);
        contactsTabIndicator = findViewById(R.id.vContactsTabIndicator);
        dialerTabIndicator = findViewById(R.id.vDialerTabIndicator);
        chatTabIndicator = findViewById(R.id.vChatTabIndicator);
        settingsTabIndicator = findViewById(R.id.vSettingsTabIndicator);

        ((RootApplication) getApplication()).onMainActivityResumed();

        // Volume keys adjust the ring volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_RING);

        isResumed = true;
        // Contact sync runs only once a request address is stored. HCC users and non-isUchatApp()
        // builds sync directly; other isUchatApp() users with an empty cached phonebook are asked
        // first, at most once per instance.
        if (!RequestManager.getAddress(this)
                .isEmpty()) {
            if (AppSettings.isHccUser(this) || !DeviceUtils.isUchatApp()) {
                if (DeviceUtils.isUchatApp()) {
                    AppState.getInstance(this).sync(this, false, true);
                } else {
                    FetchContacts.INSTANCE.execute(
                            (FrsipApplication) getApplication(), null);
                }
            } else {
                List<Contact> cachedContacts = AppState.getInstance(this)
                        .getCachedContacts(this);
                // empty hccContact list. sync needed.
                if (shouldCheckPhonebook && (cachedContacts == null || cachedContacts.size() == 0)) {
                    shouldCheckPhonebook = false;
                    AlertDialog.Builder dailog = new AlertDialog.Builder(this);
                    dailog.setTitle("Retrieve Phonebook");
                    dailog.setMessage(
                            "Your Northwind Contact Phonebook is empty.  Retrieve from the Northwind Directory now?");
                    dailog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dailog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppState.getInstance(RootMainActivity.this)
                                    .sync(RootMainActivity.this, false, true);
                        }
                    });
                    dailog.show();
                }
            }
        }

        AppState.shouldReload = true;
        refreshChats();
        updatePttUnreadBadge();
        showMissedCallsBadge(MissedCallNotificationManager.INSTANCE.getMissedCallCount(this));

        // Run initial displays for dialer and talk.
        refreshPttDialerTab();

        // HCC users see the combined chat layout instead of About.
        if (AppSettings.isHccUser(this)) {
            completeChatLayout.setVisibility(View.VISIBLE);
            aboutMenuLayout.setVisibility(View.GONE);
        } else {
            completeChatLayout.setVisibility(View.GONE);
            aboutMenuLayout.setVisibility(View.VISIBLE);
        }

        int historyIconRes =
                getHistoryIconRes() == 0 ? R.drawable.history : getHistoryIconRes();
        int contactsIconRes =
                getContactsIconRes() == 0 ? R.drawable.contacts : getContactsIconRes();
        int chatIconRes = getChatIconRes() == 0 ? R.drawable.chat : getChatIconRes();
        int settingsIconRes =
                getSettingsIconRes() == 0 ? R.drawable.settings : getSettingsIconRes();

        historyTabIcon.setImageResource(historyIconRes);
        contactsTabIcon.setImageResource(contactsIconRes);
        dialerTabIcon.setImageResource(getCallTabIcon());
        chatTabIcon.setImageResource(chatIconRes);
        settingsTabIcon.setImageResource(settingsIconRes);

        // Each presence-map change for the user's own profile id updates the settings icon and
        // saves the state and note; a missing state reads as 0 and a missing note as empty.
        if (AppSettings.isPresenceEnabled(this) && AppSettings.isHccUser(this)) {
            PresenceHelper.Companion.getInstance(this).getPresenceMap()
                    .observe(RootMainActivity.this,
                            map -> {
                                String myProfileTag = Profile.getProfileId(RootMainActivity.this);
                                if (map != null && map.containsKey(myProfileTag)) {
                                    JSONObject userPresenceObj = map.get(myProfileTag);
                                    int presence = userPresenceObj.optInt("state", 0);
                                    String statusNote = userPresenceObj.optString("status", "");
                                    settingsTabIcon.setImageResource(getPresenceIconRes(presence, statusNote));
                                    AppSettings.savePresence(this, presence, statusNote);
                                }
                            });
        }

        // A 0 from the subclass means white tab text and the default indicator drawable.
        int tabTextColor =
                getTabTextColorRes() == 0 ? android.R.color.white : getTabTextColorRes();
        int indicatorBackground = getTabIndicatorColorRes() == 0 ? R.drawable.tab_indicator_color :
                getTabIndicatorColorRes();

        historyTabLabel.setTextColor(ContextCompat.getColorStateList(this, tabTextColor));
        contactsTabLabel.setTextColor(ContextCompat.getColorStateList(this, tabTextColor));
        dialerTabLabel.setTextColor(ContextCompat.getColorStateList(this, tabTextColor));
        chatTabTextLabel.setTextColor(ContextCompat.getColorStateList(this, tabTextColor));
        settingsTabLabel.setTextColor(ContextCompat.getColorStateList(this, tabTextColor));
        historyTabIndicator.setBackground(ContextCompat.getDrawable(this, indicatorBackground));
        contactsTabIndicator.setBackground(ContextCompat.getDrawable(this, indicatorBackground));
        dialerTabIndicator.setBackground(ContextCompat.getDrawable(this, indicatorBackground));
        chatTabIndicator.setBackground(ContextCompat.getDrawable(this, indicatorBackground));
        settingsTabIndicator.setBackground(ContextCompat.getDrawable(this, indicatorBackground));

        // Set initial UI states.
        updateConnectionStatus(registrationState, ApiClient.getRegistrationResult(this));
        final XmppConnectionUtils.State xmppState = XmppConnectionUtils.getInstance(RootMainActivity.this).getState();
        final boolean isFetching = ChatMessageManager.getInstance(RootMainActivity.this).isFetching();
        updateXmppStatusIcon(xmppState);
        updateChatStatusText(xmppState, isFetching);
        String defaultPhoneNumber = Profile.getDefaultPhoneNumber(this);
        if (!defaultPhoneNumber.isEmpty()) {
            updateRegistrationIcon(registrationState);
        }

        // Receiver for online/registered XMPP state
        LocalBroadcastManager.getInstance(this).registerReceiver(xmppStateReceiver,
                new IntentFilter("xmppStateResult"));

        // Receiver for XMPP: Getting chat
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver,
                new IntentFilter(MessagingBaseActivity.UPDATE_MISSED_CHAT_COUNT_ACTION));

        // Observer for XMPP: Login process finished
        LocalBroadcastManager.getInstance(this).registerReceiver(loginFinishedReceiver,
                new IntentFilter("com.welsanor.messages.msg.im.login.finished"));

        // Observer for HCC: "RegisterDevice" status
        LocalBroadcastManager.getInstance(this).registerReceiver(registerDeviceReceiver,
                new IntentFilter("com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST"));

        // Observer for Doze Mode events
        LocalBroadcastManager.getInstance(this).registerReceiver(dozeModeReceiver,
                new IntentFilter("com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST"));

        // Observer for missed PTT events
        LocalBroadcastManager.getInstance(this).registerReceiver(missedPttReceiver,
                new IntentFilter("com.welsanor.pushtotalk.services.RootPushToTalkService.UPDATE_MISSED_PTT_BROADCAST"));

        // Observer for PTT
        LocalBroadcastManager.getInstance(this).registerReceiver(pttUiReceiver,
                new IntentFilter("com.welsanor.pushtotalk.services.RootPushToTalkService.UPDATE_UI_PTT_BROADCAST"));

        // Observer for NetworkChange
        LocalBroadcastManager.getInstance(this).registerReceiver(networkChangeReceiver,
                new IntentFilter("com.welsanor.frsiplibrary.network.NetworkManager.NETWORK_CHANGE"));

        // Observer for Message is read
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReadReceiver,
                new IntentFilter("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ"));

        // Observer for Fetching Messages (xmpp/rcs)
        LocalBroadcastManager.getInstance(this).registerReceiver(fetchingMessagesReceiver,
                new IntentFilter(
                        "com.welsanor.messaging.get.messagess.BROADCAST_FETCHING_MESSAGES"));

        // Observer for setup PTT group not completed
        LocalBroadcastManager.getInstance(this).registerReceiver(noPttGroupReceiver,
                new IntentFilter("com.welsanor.pushtotalk.services.BROADCAST_NO_PTT_GROUP"));

        // Observe for Notify Parking Spot
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callParkingReceiver);
        // This receiver is not removed in onPause, so it is unregistered first to keep a single
        // registration across resumes.
        LocalBroadcastManager.getInstance(this).registerReceiver(callParkingReceiver,
                new IntentFilter("NotifyCallParking"));

        // Registered here on every resume, replacing any earlier registration, and unregistered
        // only in onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unregisterDeviceReceiver);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(unregisterDeviceReceiver,
                new IntentFilter("com.welsanor.frsiplibrary.application.frsipapplication.UNREGISTER_DEVICE_BROADCAST"));

        rootApplicationRef.refresh();

        // When the call screen asked to return to the dialer, the tab is reset to Dialpad, the
        // dialpad shown and the request cleared.
        if (FrsipCallScreenActivity.shouldReturnToDialer()) {
            dialerMenuLayout.setTag(Menu.Dialpad);
            showDialpad();
            FrsipCallScreenActivity.clearReturnToDialer();
        }

        updateDialerTabIcon();

        // Linked-account sync needs permission code 5; runtime failures are logged and do not stop
        // the resume.
        if (PermissionUtils.isGranted(this, 5)) {
            try {
                syncLinkedContactAccount();
            } catch (RuntimeException e) {
                Logger.info("Failed to add Linked Contact Account due to exception");
                e.printStackTrace();
            }
        }

        if (AppSettings.isEchoCalibrationEnabled(this)) {
            checkEchoCalibration();
        }

        // Stores the server's call-waiting state in pref_call_waiting; the second result callback
        // is ignored.
        CallWaitingClient.Companion.fetch(this, new CallWaitingClient.Callback() {
            @Override public void onCallWaitingChanged(boolean onOff) {
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(RootMainActivity.this)
                        .edit()
                        .putBoolean("pref_call_waiting", onOff)
                        .apply();
            }

            @Override public void onResult(boolean onOff, String priority) {

            }
        });
    }

    /**
     * Removes the core listener before teardown, detaches drawable callbacks from the view tree,
     * suggests a garbage collection, and unregisters the two receivers that outlive onPause.
     */
    @Override public void onDestroy() {
        LinphoneManager.removeListener(this);
        super.onDestroy();
        // Unbind all views to avoid memory leaks
        unbindViewTree(findViewById(R.id.topLayout));
        System.gc();

        try {
            Logger.info(" on destroy unregister");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(callParkingReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(unregisterDeviceReceiver);
        } catch (IllegalArgumentException e) {
            Logger.error(e, "Failed to unregister receiver.");
        }
    }

    /**
     * Stores the tab and screen by name for onRestoreInstanceState, which reads them back with
     * valueOf.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putString("mSelectedMenu", selectedMenu.toString());
        bundle.putString("currentFragment", currentFragment.toString());
    }

    /**
     * Formats seconds as HH:mm:ss by setting them on a lenient Calendar, which carries the
     * overflow into minutes and hours; e.g. 3725 gives 01:02:05. The hour field wraps at 24, so
     * 86,400 seconds show as 00:00:00. Setting and formatting both use the default time zone, so
     * they agree.
     */
    @SuppressLint("SimpleDateFormat") public final String formatCallDuration(int seconds) {
        DateFormat dateFormater = new SimpleDateFormat("HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.set(0, 0, 0, 0, 0, seconds);
        return dateFormater.format(calendar.getTime());
    }

    public void selectAboutMenu() {
        unselectAllMenus();
        aboutMenuLayout.setSelected(true);
    }

    public void selectContactsMenu() {
        unselectAllMenus();
        contactsMenuLayout.setSelected(true);
    }

    public void selectHistoryMenu() {
        unselectAllMenus();
        historyMenuLayout.setSelected(true);
    }

    public void selectDialerMenu() {
        unselectAllMenus();
        dialerMenuLayout.setSelected(true);
    }

    /**
     * Clears the selected state on a view and every descendant.
     */
    public void unSelectAll(View parentView) {
        if (parentView == null) {
            return;
        }

        parentView.setSelected(false);
        if (parentView instanceof ViewGroup) {
            int parentViewChildrens = ((ViewGroup) parentView).getChildCount();
            for (int i = 0; i < parentViewChildrens; i++) {
                View childView = ((ViewGroup) parentView).getChildAt(i);
                if (childView != null) {
                    childView.setSelected(false);
                    if (childView instanceof ViewGroup) {
                        unSelectAll(childView);
                    }
                }
            }
        }
    }

    /**
     * Also clears every tab's selection, so callers select a tab afterwards when they want one
     * marked.
     */
    public void setCurrentFragment(FragmentsAvailable fragment) {
        currentFragment = fragment;
        unselectAllMenus();
    }

    public void selectChatMenu() {
        unselectAllMenus();
        chatMenuLayout.setSelected(true);
    }

    public void selectSettingsMenu() {
        unselectAllMenus();
        settingsMenuLayout.setSelected(true);
    }

    public void selectDialerTab() {
        selectDialerMenu();
    }

    /**
     * Shows the history sub-tabs only when asked and BMS is licensed.
     */
    public void setTabBarVisible(boolean visible) {
        pushToTalkTabs.setVisibility(visible && AppSettings.isBmsLicensed(this) ? View.VISIBLE : View.GONE);
    }

    public class ChatReceiver extends BroadcastReceiver {
        public ChatReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MessagingBaseActivity.UPDATE_MISSED_CHAT_COUNT_ACTION)) {
                refreshChats();
            }
        }
    }

    public class LoginFinishedReceiver extends BroadcastReceiver {
        public LoginFinishedReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.welsanor.messages.msg.im.login.finished")) {
                refreshChats();
            }
        }
    }

    /**
     * Updates the connection status with the registration result carried by the broadcast, 0 when
     * missing; the stored result is only logged.
     */
    public class RegisterDeviceReceiver extends BroadcastReceiver {
        public RegisterDeviceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("registerDevice received.");
            if (intent.getAction()
                    .equals("com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST")) {
                Logger.debug("registerDevice result from intent = "
                        + intent.getIntExtra("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", 0));
                Logger.debug("registerDevice actualResult from sharedPrefs = "
                        + ApiClient.getRegistrationResult(context));
                updateConnectionStatus(registrationState,
                        intent.getIntExtra("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", 0));
            }
        }
    }

    /**
     * On leaving doze, re-reads the registration state from LinphoneManager before updating the
     * connection status; entering doze only logs.
     */
    public class DozeModeReceiver2 extends BroadcastReceiver {
        public DozeModeReceiver2() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("Doze received in MainActivity");
            if (intent.getAction().equals("com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST")) {
                boolean isDozing = intent.getBooleanExtra(
                        "com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST_STATUS", false);
                if (!isDozing) {
                    if (LinphoneManager.getInstance() != null) {
                        registrationState = LinphoneManager.getInstance().getRegistrationState();
                    }
                    updateConnectionStatus(registrationState, ApiClient.getRegistrationResult(context));
                }
                Logger.debug("Is device in doze mode? " + isDozing);
            }
        }
    }

    public class MissedPttReceiver extends BroadcastReceiver {
        public MissedPttReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction()
                    .equals("com.welsanor.pushtotalk.services.RootPushToTalkService.UPDATE_MISSED_PTT_BROADCAST")) {
                updatePttUnreadBadge();
            }
        }
    }

    public class PttUiReceiver extends BroadcastReceiver {
        public PttUiReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction()
                    .equals("com.welsanor.pushtotalk.services.RootPushToTalkService.UPDATE_UI_PTT_BROADCAST")) {
                refreshPttDialerTab();
            }
        }
    }

    /**
     * Any broadcast reaching it updates the connection status; the action is not checked.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        public NetworkChangeReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectionStatus(registrationState, ApiClient.getRegistrationResult(context));
        }
    }

    public class MessageReadReceiver extends BroadcastReceiver {
        public MessageReadReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            viewModel.refreshMissedChats();
        }
    }

    /**
     * isFetching only changes the label when Connected, so other states pass true without asking
     * ChatMessageManager.
     */
    public class XmppStateReceiver extends BroadcastReceiver {
        public XmppStateReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("xmppStateResult")) {
                XmppConnectionUtils.State state = (XmppConnectionUtils.State) intent.getSerializableExtra("xmppState");
                boolean isFetching = state == XmppConnectionUtils.State.Connected
                        ? ChatMessageManager.getInstance(context).isFetching() : true;
                updateXmppStatusIcon(state);
                updateChatStatusText(state, isFetching);
            }
        }
    }

    /**
     * Uses the current XMPP state with the broadcast's fetching flag, and shows the error snackbar
     * when the broadcast reports one.
     */
    public class FetchingMessagesReceiver extends BroadcastReceiver {
        public FetchingMessagesReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && intent.getAction().equals("com.welsanor.messaging.get.messagess.BROADCAST_FETCHING_MESSAGES")) {
                XmppConnectionUtils.State state = XmppConnectionUtils.getInstance(context).getState();
                boolean isFetching = intent.getBooleanExtra(
                        "com.welsanor.messaging.get.messagess.BROADCAST_FETCHING_MESSAGES_IS_FETCHING_EXTRA", false);
                boolean isError = intent.getBooleanExtra(
                        "com.welsanor.messaging.get.messagess.BROADCAST_FETCHING_MESSAGES_IS_ERROR_EXTRA", false);
                updateChatStatusText(state, isFetching);
                if (isError) {
                    showFetchingMessagesError();
                }
            }
        }
    }

    /**
     * Push-to-talk has no group: the dialer tab goes back to Dialpad and, if talk is showing, the
     * dialpad replaces it.
     */
    public class NoPttGroupReceiver extends BroadcastReceiver {
        public NoPttGroupReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("com.welsanor.pushtotalk.services.BROADCAST_NO_PTT_GROUP")) {
                dialerMenuLayout.setTag(Menu.Dialpad);
                updateDialerTabIcon();
                if (currentFragment == FragmentsAvailable.TALK) {
                    showDialpad();
                }
            }
        }
    }

    public class CallParkingReceiver extends BroadcastReceiver {
        public CallParkingReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("NotifyCallParking")) {
                showParkingNotifyDialog(intent.getStringExtra("parkingSpot"));
            }
        }
    }

    /**
     * Handles sign-out progress. A show-loader broadcast only shows the loader. Otherwise the
     * loader is hidden; a failed logout shows the retry dialog, and a successful one completes the
     * sign-out, then wipes data for WIPE_OUT, kills the process for EXIT when ExitPolicy says so,
     * and does nothing more for NORMAL.
     */
    public class UnregisterDeviceReceiver extends BroadcastReceiver {
        public UnregisterDeviceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction()
                    .equals("com.welsanor.frsiplibrary.application.frsipapplication.UNREGISTER_DEVICE_BROADCAST")) {
                Logger.debug("receive UnregisterDeviceReceiver Broadcast:");
                FrsipApplication.SignOutType signOutType = (FrsipApplication.SignOutType) intent.getSerializableExtra(
                        "com.welsanor.frsiplibrary.application.frsipapplication.KEY_LOGOUT_TYPE");
                if (intent.getBooleanExtra("com.welsanor.frsiplibrary.application.frsipapplication.KEY_SHOW_LOADER",
                        false)) {
                    setLoaderVisible(true);
                    return;
                }
                setLoaderVisible(false);
                boolean logoutSucceeded = intent.getBooleanExtra(
                        "com.welsanor.frsiplibrary.application.frsipapplication.KEY_LOGOUT_STATUS", false);
                Logger.debug("UnregisterDeviceReceiver: logout status: %s", logoutSucceeded);
                if (!logoutSucceeded) {
                    Logger.info("Logout failed");
                    showLogoutFailDialog();
                    return;
                }
                ((RootApplication) getApplication()).completeSignOut();
                switch (signOutType) {
                    case WIPE_OUT:
                        Logger.debug("Signout type: WIPE_OUT");
                        ((RootApplication) getApplication()).wipeOutData();
                        break;
                    case EXIT:
                        Logger.debug("Signout type: EXIT");
                        if (ExitPolicy.shouldKillProcess(getApplicationContext())) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                            return;
                        }
                        break;
                    case NORMAL:
                        Logger.debug("Signout type: NORMAL");
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * No button of the status-steps dialog: holds the navigation target, sets isSavingChanges so
     * the guard in switchFragment is passed, and navigates without saving.
     */
    public class DiscardChangesListener implements DialogInterface.OnClickListener {
        public FragmentsAvailable fragment;
        public Bundle args;
        public boolean skipAnimation;

        public DiscardChangesListener(FragmentsAvailable fragment, Bundle args, boolean skipAnimation) {
            this.fragment = fragment;
            this.args = args;
            this.skipAnimation = skipAnimation;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            isSavingChanges = true;
            switchFragment(fragment, args, skipAnimation);
            // On tablets the main tabs are shown a second time to fill the secondary container
            if (isTablet() && mainFragments.contains(fragment)) {
                switchFragment(fragment, args, skipAnimation);
            }
        }
    }
}
