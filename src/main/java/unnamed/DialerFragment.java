/*
 * Abstract dialer screen that builds its layout in onCreateView and links the address field to the
 * dialpad, the erase button and the audio and video call buttons. It also shows the SIP connection
 * status, a voicemail badge, pickup-group buttons and parked-call lines. Subclasses can swap the
 * layout and view ids through the overridable id getters, and they must supply the conference
 * activity class. Receivers registered in onResume and removed in onPause, and the Linphone
 * registration listener added in onCreateView and removed in onDestroyView, all lead to
 * updateConnectionStatus or updateVoiceMailCount. The resumeRefreshPending flag links
 * loadArguments to onResume, so an address passed in the arguments survives the first resume.
 */
package unnamed;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.call.CallActions;
import com.welsanor.call.CallManager;
import com.welsanor.call.LinphoneListener;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.custom.views.AddressText;
import com.welsanor.call.maker.CallMaker;
import com.welsanor.call.parking.CallParkingManager;
import com.welsanor.call.parking.SpeedDialActivity;
import com.welsanor.call.voicemail.VoiceMailActivity;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.fcm.FirebaseHelper;
import com.welsanor.frsiplibrary.network.ApiClient;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.meetMe.conference.FrsipConferenceActivity;
import com.welsanor.settings.v2.RootSettingsCategoryActivity;
import com.welsanor.virtualmeeting.ui.VirtualMeetingActivity;

import welsanor.com.root.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.linphone.FragmentsAvailable;
import org.linphone.RootApplication;
import org.linphone.RootMainActivity;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.ui.EraseButton;
import org.linphone.ui.RootNumpad;

/**
 * Implements the registration listener so that Linphone registration changes reach
 * onRegistrationStateChanged. The listener is added in onCreateView and removed in onDestroyView,
 * so it is active only while a view exists.
 */
public abstract class DialerFragment extends Fragment implements
        LinphoneListener.RegistrationListener {

    /**
     * Set in both onCreateView and onResume, so it holds the last instance to reach either. It is null before any
     * instance does.
     */
    public static DialerFragment currentInstance;
    public final RegisterDeviceReceiver registerDeviceReceiver;
    public AddressText addressText;
    public ImageView addContactIcon;
    public ImageView secondaryIcon;
    public DialpadView dialpadView;
    public ImageView homeIcon;
    public FrameLayout meetMeFrame;
    public FrameLayout virtualMeetingFrame;
    public FrameLayout voiceMailFrame;
    public TextView voiceMailCountView;
    public FrameLayout audioCallFrame;
    public FrameLayout videoCallFrame;
    public View.OnClickListener settingsClickListener;
    public View.OnClickListener reregisterClickListener;
    public FrameLayout speedDialFrame;
    public LinearLayout pickupGroupsLayout;
    public View dndBannerLayout;


    /**
     * When false, the next resume keeps the address loaded from the arguments
     * instead of clearing it.
     */
    public boolean resumeRefreshPending;
    public TextView sipStatusText;
    public ConstraintLayout sipStatusLayout;
    public ImageView sipStatusIcon;
    /**
     * Stays null when getCountViewId returns zero, and updateVoiceMailCount checks for that before
     * using it.
     */
    public TextView countTextView = null;
    public RegistrationReceiver registrationReceiver;

    // Call Parking Elements
    public RelativeLayout parkingLinesLayout;
    public RecyclerView callParkingList;
    public RecyclerView callParkingGrid;
    public LinearLayout parkGridOptions;
    public ImageView parkArrowIcon;

    // Adapters for Recycler Views
    public CallParkingAdapter2 parkingAdapter;


    /**
     * Null when call parking is disabled, because initViews assigns it only in the enabled branch.
     * onCreateView checks it before adding observers.
     */
    public CallParkingManager callParkingManager;


    /**
     * The last SIP registration state this fragment has seen. It starts at None, which
     * updateConnectionStatus draws as a failure until onCreateView reads the manager's state or a
     * change arrives.
     */
    public RegistrationState registrationState = RegistrationState.None;

    /**
     * A task that empties the address field when run. It touches a view, so it must run on the UI
     * thread.
     */
    public Runnable clearAddressTask = new Runnable() {
        @Override
        public void run() {
            addressText.setText(null);
            addressText.setText("");
            addressText.setText("");
        }
    };

    /**
     * The receivers are created once so the same objects are registered in onResume and unregistered in
     * onPause. The flag starts true, so the address is cleared unless loadArguments runs first.
     */
    public DialerFragment() {
        registerDeviceReceiver = new RegisterDeviceReceiver();
        resumeRefreshPending = true;
        // Instantiate Doze Mode Receiver
        dozeModeReceiver = new DozeModeReceiver2();
        registrationReceiver = new RegistrationReceiver();
    }

    
    /**
     * Finds the views through the id getters so that subclasses can supply other layouts. A zero
     * pickup-groups id yields a detached LinearLayout, so later code can add buttons to it without
     * null checks. When call parking is disabled, the grid and the lines layout are hidden here.
     */
    private void initViews(View v) {
        pickupGroupsLayout = getPickupGroupsViewId() == 0 ? new LinearLayout(getContext()) : v.findViewById(R.id.llPickupGroups);

        audioCallFrame = v.findViewById(R.id.flAudioCall);
        videoCallFrame = v.findViewById(R.id.flVideoCall);
        addressText = v.findViewById(getAddressViewId());
        homeIcon = v.findViewById(getHomeIconId());
        meetMeFrame = v.findViewById(R.id.flMeetMe);
        virtualMeetingFrame = v.findViewById(R.id.flVirtualMeeting);
        if (getCountViewId() != 0)
            countTextView = v.findViewById(getCountViewId());
        dialpadView = v.findViewById(getDialpadViewId());
        addContactIcon = getAddContactIconId() == 0 ? null : v.findViewById(getAddContactIconId());
        secondaryIcon = getSecondaryIconId() != 0 ? v.findViewById(getSecondaryIconId()) : null;
        sipStatusLayout = v.findViewById(R.id.clSipConnectionStatus);
        sipStatusText = v.findViewById(R.id.tvSipConnectionStatus);
        sipStatusIcon = v.findViewById(R.id.ivSipConnectionStatus);
        speedDialFrame = v.findViewById(R.id.flSpeedDial);

        // Set Call Parking Lines elements
        parkingLinesLayout = v.findViewById(R.id.llParkingLines);
        callParkingList = v.findViewById(R.id.call_parking_list);
        callParkingGrid = v.findViewById(R.id.call_parking_grid);
        parkGridOptions = v.findViewById(R.id.park_grid_options);
        parkArrowIcon = v.findViewById(R.id.park_arrow);

        // Initialize the parking manager
        if(AppSettings.isCallParkingEnabled(requireContext())){
            callParkingManager = CallParkingManager.getInstance((FrsipApplication) getActivity().getApplication());
        }else {
            callParkingGrid.setVisibility(View.GONE);
            parkingLinesLayout.setVisibility(View.GONE);
        }

        dndBannerLayout = v.findViewById(R.id.dndBannerLayout);
        // Tapping the do-not-disturb banner opens the host's settings activity on the call
        // category. The cast requires a RootMainActivity host.
        dndBannerLayout.setOnClickListener(view -> {
            Intent i = new Intent(requireActivity(), ((RootMainActivity) requireActivity()).getSettingsActivityClass());
            i.putExtra("type", RootSettingsCategoryActivity.Category.CALL);
            startActivity(i);
        });
    }

    /**
     * Returns the static reference as last set by onCreateView or onResume. It is null before
     * either has run, and it is never cleared afterwards.
     */
    public static DialerFragment getInstance() {
        return currentInstance;
    }

    public final DozeModeReceiver2 dozeModeReceiver;

    @Override
    public void onResume() {
        super.onResume();
        // Set again here, so a fragment that resumes after another instance was created becomes
        // the current one again.
        currentInstance = this;
        if (getContext() != null) {
            // On every resume the banner follows the saved do-not-disturb preference. A missing
            // preference counts as false and hides the banner.
            SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean dnd = preferences.getBoolean(getString(R.string.pref_dnd), false);
            dndBannerLayout.setVisibility(dnd ? View.VISIBLE : View.GONE);
        }
        ((RootMainActivity) getActivity()).setCurrentFragment(FragmentsAvailable.DIALER);
        ((RootMainActivity) getActivity()).setDialerFragment(this);
        LinphoneManager.getCoreIfAvailable();

        // A true flag clears the address. A false flag, left by loadArguments, keeps the address
        // from the arguments once and then resets the flag, so later resumes clear the field.
        // Example: opened with SipUri set, the first resume keeps the number, and a resume after
        // the next pause empties it.
        if (resumeRefreshPending) {
            clearAddressText();
        } else {
            resumeRefreshPending = true;
        }

        ((RootMainActivity) getActivity()).selectDialerMenu();

        // Each receiver registered here is unregistered in onPause. Because a fragment always
        // pauses before it resumes again, each receiver is registered only once at a time.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(registrationReceiver, new IntentFilter(NotificationCountHelper.Companion.getCountAction()));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(registerDeviceReceiver,
                new IntentFilter("com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dozeModeReceiver,
                new IntentFilter("com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST"));

        // Refreshes the voicemail badge in case the count changed while the screen was hidden.
        updateVoiceMailCount();

        Logger.d("onResume updateSIPConnectionStatus");
        // Redraws the status from the cached SIP state and the device-register status that
        // ApiClient reads.
        updateConnectionStatus(registrationState, ApiClient.getRegisterStatus(getContext()));
    }

    @Override
    public void onRegistrationStateChanged(ProxyConfig cfg, RegistrationState state) {
        Logger.d("registrationState = " + state.toString());
        // The only report skipped is Ok arriving while the state is already Ok. Every other report
        // is stored and redrawn, including repeated Progress or Failed reports.
        if (registrationState == RegistrationState.Ok &&
                state == RegistrationState.Ok) {
            Logger.d("mRegistrationState and state are both okay. won't do anything.");
            return;
        }

        registrationState = state;

        // The redraw is posted to the UI thread because it changes views. It reads
        // registrationState when it runs, so two quick reports both draw the later state.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.d("Updating mRegistrationState in UI thread");
                updateConnectionStatus(registrationState, ApiClient.getRegisterStatus
                        (getContext()));
            }
        });
    }

    /**
     * Emptying the field fires the text watcher, which hides the erase and add-contact icons and
     * shows the pickup buttons again.
     */
    public void clearAddressText() {
        addressText.setText("");

    }

    /**
     * Asks PickupCodeProvider for a prefix, and on success puts the prefix followed by the entry's
     * number in the address field and calls it. For example, prefix "77" and number "201" dial
     * "77201". An error leaves the field and the call untouched.
     */
    public final void dialPickupGroup(SpeedDialEntry entry) {
        // Fetch the dial prefix, then call the entry's number with it
        PickupCodeProvider.Companion.fetch(getContext(), new PickupCodeProvider.Callback() {
            @Override
            public void onError() {
            }

            @Override
            public void onSuccess(String prefix) {
                String number = prefix + entry.getNumber();
                addressText.setText(number);
                CallMaker.callNumber(requireActivity(), number);
            }
        });
    }

    /**
     * Get id of view holding add contact button
     *
     * @return Set to zero if there are no add contact buttons in fragment layout
     */
    public int getAddContactIconId() {
        return R.id.addContact;
    }

    /**
     * Zero means there is no secondary icon. A subclass that returns an id gets that view wired to
     * the same add-contact listener.
     */
    public int getSecondaryIconId() {
        return 0;
    }

    public int getAddressViewId() {
        return R.id.Adress;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((RootMainActivity) getActivity()).setDialerFragment(this);
    }

    /**
     * Get id of button used to erase address field
     */
    public int getEraseButtonId() {
        return R.id.Erase;
    }

    public int getHomeIconId() {
        return R.id.ivHomePage;
    }

    /**
     * A subclass returning another layout must still include the address, erase and call views,
     * because onCreateView uses them without null checks.
     */
    public int getLayoutId() {
        return R.layout.dialer3;
    }

    public int getDialpadViewId() {
        return R.id.Dialer;
    }

    /**
     * Returning zero sends the pickup buttons into a detached LinearLayout, so they are built but
     * never shown.
     */
    public int getPickupGroupsViewId() {
        return R.id.llPickupGroups;
    }

    /**
     * Get id of text view showing the voicemail count
     *
     * @return Set to zero if there is no count view in fragment layout
     */
    public int getCountViewId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentInstance = this;
        final View v = inflater.inflate(getLayoutId(), container, false);

        initViews(v);
        // On tablets the secondary container is hidden while the dialer is shown.
        if (((RootMainActivity) getActivity()).isTablet() && ((RootMainActivity) getActivity()).secondaryContainer != null) {
            ((RootMainActivity) getActivity()).secondaryContainer.setVisibility(View.GONE);
        }
        final View.OnClickListener addContactListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RootMainActivity) getActivity()).addContactFromNumber(addressText.getText().toString());
            }
        };
        // Each pickup-group entry becomes a button of equal width, and tapping it dials through
        // dialPickupGroup.
        pickupGroupsLayout = getPickupGroupsViewId() == 0 ? new LinearLayout(getContext()) : v.findViewById(R.id.llPickupGroups);
        List<SpeedDialEntry> pickupGroups = SpeedDialEntry.Companion.getAll(getContext());
        // Converts 4 dp to pixels, rounding by adding 0.5 before truncation. At density 2.75 this
        // gives 11 + 0.5 = 11.5, which becomes 11 px. At density 1.5 it gives 6.5, which becomes 6
        // px.
        int margin = (int) (0.5f + getContext().getResources().getDisplayMetrics().density * 4);

        for(final SpeedDialEntry entry : pickupGroups){
            Button b = new Button(getContext());
            b.setText(entry.getName());
            b.setBackgroundColor(getResources().getColor(R.color.login_bg));
            b.setTextColor(getResources().getColor(R.color.white));
            b.setTag(entry);

            b.setOnClickListener(view -> dialPickupGroup(entry));

            // A width of 0 with weight 1 splits the row evenly. With three groups, each button
            // takes a third of the row minus its side margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            params.gravity = Gravity.CENTER;
            params.rightMargin = margin;
            params.leftMargin = margin;

            pickupGroupsLayout.addView(b, params);
        }

        audioCallFrame = v.findViewById(R.id.flAudioCall);
        videoCallFrame = v.findViewById(R.id.flVideoCall);
        addressText = v.findViewById(getAddressViewId());
        // The font is loaded from assets on every view creation. createFromAsset throws if the
        // asset is missing.
        Typeface arialFont = Typeface.createFromAsset(
                getResources().getAssets(), "arial.ttf");
        addressText.setTypeface(arialFont);
        homeIcon = v.findViewById(getHomeIconId());
        if (homeIcon != null) {
            String homePage = AppSettings.getHealthcareHomeUrl(getContext());
            // The home icon shows only on healthcare devices with a configured home URL, and the
            // literal string "null" counts as not configured. INVISIBLE keeps the icon's space in
            // the layout.
            if (DeviceUtils.isHealthCare() && !"null".equalsIgnoreCase(homePage)) {
                homeIcon.setVisibility(View.VISIBLE);
            } else {
                homeIcon.setVisibility(View.INVISIBLE);
            }
        }

        meetMeFrame = v.findViewById(R.id.flMeetMe);
        // A frame missing from a subclass layout is skipped. A frame that is present is shown only
        // when its feature is enabled, and only then does it get a click action.
        if(meetMeFrame!=null){
            if (AppSettings.isMeetMeConferenceEnabled(getActivity())) {
                meetMeFrame.setVisibility(View.VISIBLE);
                meetMeFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), getConferenceActivityClass());
                        startActivity(intent);
                    }
                });
            } else {
                meetMeFrame.setVisibility(View.GONE);
            }
        }

        virtualMeetingFrame = v.findViewById(R.id.flVirtualMeeting);
        if(virtualMeetingFrame != null){
            if(FeatureFlags.isVirtualMeetingEnabled(requireContext())){
                virtualMeetingFrame.setVisibility(View.VISIBLE);
                virtualMeetingFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), VirtualMeetingActivity.class);
                        startActivity(intent);
                    }
                });
            }else {
                virtualMeetingFrame.setVisibility(View.GONE);
            }
        }

        voiceMailFrame = v.findViewById(R.id.flVoiceMails);
        voiceMailCountView = v.findViewById(R.id.tv_voicemail_count_dialer);

        // The click listener is set even when the frame is hidden. A GONE view receives no taps,
        // so the listener only acts once the frame is visible.
        if (voiceMailFrame != null) {
            if(AppSettings.isVoicemailLicensed(requireActivity())){
                voiceMailFrame.setVisibility(View.VISIBLE);
            }else {
                voiceMailFrame.setVisibility(View.GONE);
            }
            voiceMailFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), VoiceMailActivity.class);
                    startActivity(intent);
                }
            });
        }

        if (getCountViewId() != 0)
            countTextView = v.findViewById(getCountViewId());
        
        // speedDialFrame was found in initViews, so it can be null only when the layout lacks that
        // id.
        if(speedDialFrame != null){
            speedDialFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SpeedDialActivity.class);
                    DialerFragment.this.startActivity(intent);
                }
            });
        }

        // The erase button must exist in the layout. It is linked to the address field so that it
        // can delete from it.
        final EraseButton eraseButton = v.findViewById(getEraseButtonId());
        eraseButton.setAddressWidget(addressText);
        // Keeps the icons in step with the field. Non-empty text shows erase, shows add-contact
        // only when meet-me conferencing is enabled, and hides the pickup row. Empty text hides
        // both icons and shows the pickup row again. Example: typing the first digit hides the
        // pickup buttons.
        addressText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (addressText.getText().toString().length() > 0) {
                    eraseButton.setVisibility(View.VISIBLE);
                    if (addContactIcon != null && AppSettings.isMeetMeConferenceEnabled(requireContext())) {
                        addContactIcon.setVisibility(View.VISIBLE);
                    }

                    if(pickupGroupsLayout != null)
                        pickupGroupsLayout.setVisibility(View.INVISIBLE);
                } else {
                    eraseButton.setVisibility(View.INVISIBLE);
                    if (addContactIcon != null) {
                        addContactIcon.setVisibility(View.INVISIBLE);
                    }

                    if(pickupGroupsLayout != null)
                        pickupGroupsLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The dialpad writes its digits into the address field. A RootNumpad also needs the
        // activity.
        dialpadView = v.findViewById(getDialpadViewId());
        if (dialpadView != null) {
            dialpadView.setAddressWidget(addressText);
            if (dialpadView instanceof RootNumpad) {
                ((RootNumpad) dialpadView).setActivity(getActivity());
            }
        }

        // The add-contact and secondary icons share one listener, which passes the current address
        // text to the host's add-contact flow.
        addContactIcon = getAddContactIconId() == 0 ? null : v.findViewById(getAddContactIconId());
        secondaryIcon = getSecondaryIconId() != 0 ? v.findViewById(getSecondaryIconId()) : null;
        sipStatusLayout = v.findViewById(R.id.clSipConnectionStatus);
        sipStatusText = v.findViewById(R.id.tvSipConnectionStatus);
        sipStatusIcon = v.findViewById(R.id.ivSipConnectionStatus);

        if (addContactIcon != null) {
            addContactIcon.setOnClickListener(addContactListener);
        }

        if (secondaryIcon != null) {
            secondaryIcon.setOnClickListener(addContactListener);
        }

        settingsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RootMainActivity) getActivity()).clearDialerIfIdle();
            }
        };

        // Attached to the status bar only in the failed state. It refreshes registers on the core
        // if one exists and asks the application to refresh registration. It then disables the bar
        // for 2000 ms, so quick repeated taps cannot start repeated refreshes.
        reregisterClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("Reregister from red connection status clicked.");
                Core lc = LinphoneManager.getCoreIfAvailable();
                if (lc != null) {
                    lc.refreshRegisters();
                }
                ((RootApplication) getActivity().getApplication())
                        .refreshRegistration();
                getSipStatusLayout(DialerFragment.this).setEnabled(false);

                // new Handler() binds to the looper of the current thread. This runs in a click
                // handler, so that is the UI thread and the re-enable runs there too.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSipStatusLayout(DialerFragment.this).setEnabled(true);
                    }
                }, 2000L);
            }
        };

        // Runs after addressText is found because it writes into it. It also clears
        // resumeRefreshPending, so the following onResume keeps that text.
        loadArguments();

        // Runs after loadArguments, so any address from the arguments is already in the field when
        // input is disabled.
        if(FeatureFlags.isRestrictedApp()){
            KeypadController.disableInput(this);
        }

        // Both buttons read the same address field. The two-argument constructor sets video to
        // false, so the audio button places audio calls.
        audioCallFrame.setOnClickListener(new CallButtonListener(getActivity(), addressText));
        videoCallFrame.setOnClickListener(new CallButtonListener(getActivity(), addressText, true));


        // Register listener
        LinphoneManager.addListener(this);
        // Seeds the cached state from the manager when one exists, so the first status drawn
        // matches the current registration rather than None.
        if (LinphoneManager.getInstance() != null) {
            registrationState = LinphoneManager.getInstance().getRegistrationState();
        }

        Logger.d("onCreateView updateSIPConnectionStatus");
        updateConnectionStatus(registrationState, ApiClient.getRegisterStatus(getContext()));

        if(AppSettings.isCallParkingEnabled(requireActivity())){
            if(callParkingManager != null) {
                // Set observers for Call Parking manager
                callParkingManager.getParkingLines().observe(getViewLifecycleOwner(), (listListPair) -> {
                    List<SpeedDialEntry> availableParkingLines = listListPair.getFirst();
                    List<SpeedDialEntry> pickupLines = listListPair.getSecond();
                    if (availableParkingLines == null || pickupLines == null) {
                        return;
                    }

                    List<SpeedDialEntry> mergedList = new ArrayList<>();
                    mergedList.addAll(availableParkingLines);
                    mergedList.addAll(pickupLines);

                    // Produce the corresponding items for the mergedList
                    List<ParkedCallItem> list2 = callParkingManager.toParkedCallItems(mergedList);

                    List<ParkedCallItem> fList;
                    // distinct on an ordered stream keeps the first occurrence and needs API 24.
                    // Older devices use the manager's own duplicate removal instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        fList = list2.stream().distinct().collect(Collectors.toList());
                    else
                        fList = callParkingManager.removeDuplicates(list2);

                    // An empty result leaves the adapter untouched, so the last non-empty lines
                    // stay on screen.
                    if (!fList.isEmpty()) {
                        //Setup adapters if needed and update data
                        if (parkingAdapter == null) {
                            parkingAdapter = new CallParkingAdapter2(getActivity(), fList);
                            parkGridOptions.setVisibility(View.GONE);
                            callParkingList.setVisibility(View.VISIBLE);
                            ParkingGridLayoutManager parkingGridLayoutManager =
                                    new ParkingGridLayoutManager(this, getActivity(), RecyclerView.HORIZONTAL, false);
                            callParkingList.setLayoutManager(parkingGridLayoutManager);
                            callParkingList.setAdapter(parkingAdapter);
                        }

                        parkingAdapter.updateItems(fList);
                    }
                });


                // Set Observer for user status
                callParkingManager.getUserStatuses().observe(getViewLifecycleOwner(), (stringUserStatusMap) -> {
                    // Statuses that arrive before any lines exist are dropped, because there is no
                    // adapter yet to hold them.
                    if (parkingAdapter != null) {
                        parkingAdapter.updateUserStatuses(stringUserStatusMap);
                    }
                });


                // Start Monitoring the lines
                callParkingManager.startMonitoring();
            }
        }

        // Toggle the call parking grid
        parkGridOptions.setOnClickListener((view) -> {
            // Toggles the grid and turns the arrow to 180 degrees when opening and back to 0 when
            // closing. The listener is set even with parking disabled, in which case the grid
            // starts out GONE.
            if (callParkingGrid.getVisibility() == View.GONE) {
                callParkingGrid.setVisibility(View.VISIBLE);
                parkArrowIcon.animate().rotation(180).start();
            } else {
                callParkingGrid.setVisibility(View.GONE);
                parkArrowIcon.animate().rotation(0).start();
            }
        });

        return v;
    }

    /**
     * Posting to the view delays showDialpad until the view's queue runs. getActivity() is checked for
     * null again inside, because it runs later.
     */
    public void requestDialpad() {
        View v = getView();
        if (v != null && isAdded()) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    RootMainActivity activity = (RootMainActivity) getActivity();
                    if (activity != null) {
                        activity.showDialpad();
                    }
                }
            });
        }
    }

    /**
     * With no arguments the flag is left untouched, so the next onResume clears the field. With
     * arguments, the address is always set from "SipUri", even when that value is null. The
     * display name and picture are set only when present.
     */
    public final void loadArguments() {
        if (getArguments() == null) {
            return;
        }
        resumeRefreshPending = false;

        String sipUri = getArguments().getString("SipUri");
        String displayName = getArguments().getString("DisplayName");
        String pictureUri = getArguments().getString("PhotoUri");
        addressText.setText(sipUri);
        if (displayName != null) {
            addressText.setDisplayedName(displayName);
        }
        if (pictureUri != null) {
            addressText.setPictureUri(Uri.parse(pictureUri));
        }
    }

    /**
     * Static accessor that the reregister listener and its delayed task use to reach the status
     * layout.
     */
    public static ConstraintLayout getSipStatusLayout(DialerFragment dialerFragment) {
        return dialerFragment.sipStatusLayout;
    }

    /**
     * Draws the status bar as connected, connecting or failed, and does nothing when call maker
     * mode is on. Device registration counts when push mode is enabled, Firebase supports the
     * device and device registration is not disabled. In that case connected needs SIP Ok and a
     * result of 1; otherwise SIP Ok is enough. Example: SIP Ok with result 2 and device
     * registration on shows as connecting.
     */
    public final void updateConnectionStatus(RegistrationState state, int actualResult) {
        if (DeviceUtils.isCallMakerEnabled()) return;
        sipStatusLayout.setVisibility(View.VISIBLE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String currentDomain = preferences.getString(getString(R.string.pref_domain_key),
                Profile.getDomain(getContext()));
        // True when a backup address is set and the saved domain equals it, in which case the
        // connected text names the backup server. An empty backup address never matches.
        boolean backupServer = !Profile.getBackupAddress(getContext()).isEmpty() && currentDomain.equals(Profile.getBackupAddress(getContext()));

        boolean deviceRegisterEnabled = AppSettings.isPushModeEnabled(getContext()) &&
                FirebaseHelper.checkDeviceSupported(getContext()) &&
                !DeviceUtils.isDeviceRegisterDisabled(getContext());
        Logger.d("Updating sip and device register status");
        boolean connected;
        // Device register status: 1 registered, 2 registering, 0 not registered
        if (deviceRegisterEnabled) {
            connected = state == RegistrationState.Ok &&
                    actualResult == 1;
        } else {
            connected = state == RegistrationState.Ok;
        }
        if (connected) {
            sipStatusLayout.setOnClickListener(null);
            sipStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable
                    .status_connected));
            sipStatusText.setText(backupServer ? R.string.connected_backup : R.string.connected);
            sipStatusText.setTextColor(ContextCompat.getColor(getContext(), R.color.connected));
            Logger.d("sip and device register is ok~");
            return;
        }
        // Reached only when the bar is not connected. Progress, or a device register that is still
        // running, shows the connecting look and removes the click action.
        if (state == RegistrationState.Progress ||
                (deviceRegisterEnabled && actualResult == 2)) {
            sipStatusLayout.setOnClickListener(null);
            sipStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable
                    .status_connecting));
            sipStatusText.setText(R.string.connecting);
            sipStatusText.setTextColor(ContextCompat.getColor(getContext(),
                    R.color.connecting));
            if (state == RegistrationState.Progress) Logger.d("sip is registering");
            if (actualResult == 2)
                Logger.d("device register is ongoing");
            return;
        }
        // Failure states, or a failed device register, show red and make the bar tappable to
        // reregister. Any combination outside all three looks leaves the bar as it was, for
        // example SIP Ok with device registration on and a result other than 0, 1 or 2.
        if (state == RegistrationState.None ||
                state == RegistrationState.Failed ||
                state == RegistrationState.Cleared ||
                (deviceRegisterEnabled && actualResult == 0)) {
            sipStatusLayout.setOnClickListener(reregisterClickListener);
            sipStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable
                    .status_error));
            sipStatusText.setText(R.string.failed_to_connect);
            sipStatusText.setTextColor(ContextCompat.getColor(getContext(), R.color.failed));
            if (state == RegistrationState.None ||
                    state == RegistrationState.Failed ||
                    state == RegistrationState.Cleared) {
                Logger.d("sip is " + state + ", showing red connection status");
            }
            if (actualResult == 0) {
                Logger.d("device register failed, showing red connection status");
                return;
            }

        }
    }

    @Override
    public void onDestroyView() {
        // Unset the assigned AddressText
        dialpadView.setAddressWidget(null);

        // remove instance of dialer fragment variables
        dialpadView = null;

        // Remove listener
        LinphoneManager.removeListener(this);

        super.onDestroyView();
    }

    /**
     * Subclasses return the activity that the meet-me frame opens.
     */
    public abstract Class<? extends FrsipConferenceActivity> getConferenceActivityClass();

    /**
     * Reads the stored voicemail count for the current user. A positive count is written to every
     * badge that exists and makes it visible. The dialpad gets the count only when there is no
     * dialer badge and virtual meeting is enabled, and it must then be a RootNumpad. A count of
     * zero or less hides the badges instead. Example: a count of 3 sets the badges to "3".
     */
    public final void updateVoiceMailCount() {
        final int countVoiceMail = AppSettings.getVoicemailCount(getActivity(), Profile.getUsername(getActivity()));
        if (countVoiceMail > 0) {
            if (countTextView != null) {
                countTextView.setText("" + countVoiceMail);
                countTextView.setVisibility(View.VISIBLE);
            }
            if (voiceMailCountView != null) {
                voiceMailCountView.setText("" + countVoiceMail);
                voiceMailCountView.setVisibility(View.VISIBLE);
            } else if (FeatureFlags.isVirtualMeetingEnabled(requireContext())) {
                if(dialpadView != null){
                    ((RootNumpad) dialpadView).showVoicemailCount(countVoiceMail);
                }
            }
        } else {
            if (countTextView != null) {
                countTextView.setVisibility(View.GONE);
            }
            if (voiceMailCountView != null) {
                voiceMailCountView.setVisibility(View.GONE);
            } else if (FeatureFlags.isVirtualMeetingEnabled(requireContext())) {
                if(dialpadView != null){
                    ((RootNumpad) dialpadView).hideVoicemailCount();
                }
            }
        }
    }

    /**
     * Handles only the notification count action, which LocalBroadcastManager delivers while the
     * receiver is registered between onResume and onPause. Each delivery refreshes the voicemail
     * badge.
     */
    public class RegistrationReceiver extends BroadcastReceiver {
        public RegistrationReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NotificationCountHelper.Companion.getCountAction())) {
                updateVoiceMailCount();
            }
        }
    }


    /**
     * Redraws the status with the cached SIP state and the register result carried in the
     * broadcast. A missing extra defaults to 0, which is drawn as not registered. The stored
     * status is only logged here.
     */
    public class RegisterDeviceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("registerDevice received.");
            if (intent.getAction().equals("com.welsanor.frsiplibrary.network.RegisterDevice.REGISTER_DEVICE_STATUS_BROADCAST")) {
                Logger.d("registerDevice result from intent = " +
                        intent.getIntExtra("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", 0));
                Logger.d("registerDevice actualResult from sharedPrefs = " +
                        ApiClient.getRegisterStatus(context));
                updateConnectionStatus(registrationState,
                        intent.getIntExtra("com.welsanor.frsiplibrary.network.RegisterDevice.is.registered", 0));
            }
        }
    }

    /**
     * When the broadcast reports that the device is not in doze mode, it rereads the SIP state
     * from the manager if one exists and redraws with the stored device status. A true doze flag
     * only logs.
     */
    public class DozeModeReceiver2 extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d("Doze received in Dialer Fragment");
            if (intent.getAction().equals("com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST")) {
                boolean dozeMode = intent.getBooleanExtra(
                        "com.welsanor.broadcast.receivers.DozeModeReceiver.DOZE_MODE_BROADCAST_STATUS", false);
                if (!dozeMode) {
                    if (LinphoneManager.getInstance() != null) {
                        registrationState = LinphoneManager.getInstance().getRegistrationState();
                    }
                    updateConnectionStatus(registrationState, ApiClient.getRegisterStatus(context));
                }
                Logger.d("Is device in doze mode? " + dozeMode);
            }
        }
    }

    /**
     * Unregisters the three receivers registered in onResume. An IllegalArgumentException, such as for a
     * receiver that was never registered, is logged rather than thrown.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(registrationReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(registerDeviceReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dozeModeReceiver);
        } catch (IllegalArgumentException e) {
            Logger.e(e, "Failed to unregister receiver.");
        }

    }

    /**
     * Shared by both call buttons. With text in the field it places an audio or video call under
     * the shown name. With an empty field it only fills the field from the call log, so a second
     * tap places the call.
     */
    public class CallButtonListener implements View.OnClickListener {

        public Activity activity;

        public AddressText addressField;

        public boolean videoCall;

        public CallButtonListener(Activity activity, AddressText addressField) {
            this(activity, addressField, false);
        }

        public CallButtonListener(Activity activity, AddressText addressField, boolean video) {
            this.activity = activity;
            this.addressField = addressField;
            videoCall = video;
        }

        @Override
        public void onClick(View v) {
            if (addressText.getText().length() > 0) {
                if (videoCall) {
                    CallMaker.callVideoWithName(activity, addressText.getText().toString(), addressText
                            .getDisplayedName());
                } else {
                    CallMaker.callNumberWithName(activity, addressText.getText().toString(), addressText
                            .getDisplayedName());
                }
            } else {
                // Scans the log array in the order the core returns it and takes the first
                // outgoing entry whose user name is not a conference URI. With no match, the field
                // stays empty and nothing is dialed.
                Core lc = LinphoneManager.getCore();
                CallLog[] callLogs = lc.getCallLogs();

                // Redial the most recent outgoing call
                CallLog lastOutgoing = null;
                for (CallLog log : callLogs) {
                    if (log.getDir() == Call.Dir.Outgoing) {
                        final String number = log.getToAddress().getUsername();
                        if (!CallManager.isConferenceUri(number)) {
                            lastOutgoing = log;
                            break;
                        }
                    }
                }

                if (lastOutgoing == null) {
                    return;
                } else if (lastOutgoing.getToAddress().getDomain().equals(Profile.getDomain(activity))
                        || AppSettings.isValidIpv4Address(lastOutgoing.getToAddress().getDomain())) {
                    addressText.setText(lastOutgoing.getToAddress().getUsername());
                } else {
                    addressText.setText(CallActions.formatAddress(lastOutgoing
                            .getToAddress()));
                }

                // Places the cursor after the restored text so that further typing appends to it.
                addressText.setSelection(addressText.getText().toString().length());
                addressText.setDisplayedName(lastOutgoing.getToAddress().getDisplayName());
            }
        }
    }


}
