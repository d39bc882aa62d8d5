/*
 * Runs a login screen with domain, username and password fields plus "remember me" and "remember
 * password" toggles. The actual login goes to a LoginContract.Presenter, which reports back
 * through the View callbacks. Saved profiles are loaded on a thread-pool task into a static list
 * that all instances share. Typing in the domain or username fields starts a debounced lookup that
 * fills the form and toggles from the matching profile. After a successful login, either direct or
 * through the two-factor activity result, the profile is saved, updated or deleted according to
 * the toggles, sometimes after a confirmation dialog. Then the credentials go to shared
 * preferences and the hosting activity is told. setPresenter must run before onCreateView
 * auto-logs in and before onResume and onPause, since those use the presenter without a null
 * check.
 */
package org.linphone.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.welsanor.frsiplibrary.activities.profile.FrsipProfileActivity;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.jobservices.RefreshTokenWorker;
import com.welsanor.frsiplibrary.login.RootQrcodeScannerActivity;
import com.welsanor.frsiplibrary.profile.LoginCredentials;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.frsiplibrary.utilities.crypto.Cryptor;

import welsanor.com.root.R;

import java.util.ArrayList;

import org.json.JSONObject;
import org.linphone.RootApplication;

import unnamed.BaseFragment;
import androidx.core.content.ContextCompat;
import unnamed.DeviceUtils;
import unnamed.Logger;
import unnamed.LoginManager;
import unnamed.LoginPreferences;
import unnamed.LoginReporter;
import unnamed.ProfileDatabase;
import unnamed.ServerAddressResolver;
import unnamed.StringEncoder;

/**
 * Subclasses supply the profile picker activity, the forgot-password activity, the dialog button
 * colour, whether the domain is hidden and an optional server URL. They may also override the
 * layout and the two-factor activity.
 */
public abstract class AbstractLoginFragment extends BaseFragment implements View.OnClickListener, TextWatcher, LoginContract.View {
    /**
     * Static, so it outlives the fragment instance. onCredentialsLoaded2 reads it to decide
     * whether the profile is stored, and onCreateView resets it to false.
     */
    public static boolean rememberMe;
    /**
     * Read together with rememberMe in onCredentialsLoaded2. It is only meaningful while
     * rememberMe is true, because rememberMeListener clears it whenever remember-me changes.
     */
    public static boolean rememberPassword;
    public AnimationDrawable spinnerAnimation;
    public Context context;
    public TextView forgotPasswordView;
    public View loadingView;
    public TextView loadingText;
    public ImageView spinnerImage;
    public Handler handler;
    public EditText usernameField, passwordField, domainField;
    public Button applyButton;
    public CompoundButton rememberMeToggle, rememberPasswordToggle;
    /**
     * Sticky input to updateRememberState. Once set, by the remember-me toggle or by
     * LoadCredentialsTask finding a match, it stays set until the toggle is unchecked or the view
     * is recreated.
     */
    public boolean rememberEnabled = false;
    /**
     * Last known state of the remember-password toggle. updateRememberState restores the toggle
     * from it.
     */
    public boolean rememberPasswordChecked = false;
    /**
     * Set when a QR scan result arrives and cleared in the following onResume. While set, edits do
     * not start a profile lookup, and onResume skips refilling from the selected profile.
     */
    public boolean qrScanned = false;
    /**
     * True while the password in the form is the one delivered by a QR code. It is passed to
     * presenter.login and stored on the saved profile as its QR flag.
     */
    public boolean qrLoginPending = false;
    public PasswordWatcher passwordWatcher = new PasswordWatcher();
    public LoginContract.Presenter presenter;
    public AlertDialog confirmDialog, errorDialog;
    /**
     * The saved profile currently matching the form, or null. It is static, so the selection
     * survives recreation of the fragment.
     */
    public static LoginCredentials currentCredentials;
    /**
     * Replaced wholesale by LoadCredentialsTask. removeCredentials drops entries from it by domain
     * and username.
     */
    public static ArrayList<LoginCredentials> savedCredentials = new ArrayList<LoginCredentials>();
    /**
     * One-shot flag. While it is set, the next text change in the domain or username field empties
     * the password field and clears the flag.
     */
    public boolean suppressPasswordClear = false;
    public View selectProfileView;
    /**
     * Held while the two-factor activity runs. It is written to Profile only when that activity
     * returns RESULT_OK.
     */
    public String pendingCustomDns = "";

    /**
     * These codes separate the picker and two-factor results in onActivityResult from each other
     * and from the QR scanner's code.
     */
    private static final int PROFILE_REQUEST_CODE = 6904;
    private static final int TWFA_REQUEST_CODE = 6905;

    /**
     * Any change to remember-me unchecks remember-password. The password toggle is enabled only
     * while remember-me is checked. Example: checking remember-me leaves the password toggle
     * enabled but unchecked.
     */
    public CompoundButton.OnCheckedChangeListener rememberMeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            rememberMe = isChecked;
            rememberEnabled = isChecked;
            rememberPasswordToggle.setEnabled(isChecked);
            rememberPasswordChecked = false;
            rememberPasswordToggle.setChecked(false);
            rememberPassword = false;

        }
    };

    /**
     * Mirrors the toggle into both the instance flag and the static flag that onCredentialsLoaded2
     * reads.
     */
    public CompoundButton.OnCheckedChangeListener rememberPasswordListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            rememberPasswordChecked = isChecked;
            rememberPassword = isChecked;

        }
    };

    /**
     * Runs on the main-thread handler 100 ms after the last domain or username edit. It looks for
     * a saved profile equal to the form and, if found, selects it and fills the form and toggles
     * from it.
     */
    public Runnable profileMatchRunnable = new Runnable() {

        @Override
        public void run() {
            // Profiles have not been loaded yet, or none exist, so there is nothing to match
            // against.
            if (savedCredentials == null || savedCredentials.size() < 1) {
                return;
            }

            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            String domain = domainField.getText().toString();
            LoginCredentials credentials = new LoginCredentials(domain, username, password);

            // The form still describes the selected profile. Returning here keeps that selection
            // from being re-applied on every keystroke.
            if (credentials.equals(currentCredentials)) {
                return;
            }

            for (LoginCredentials profile : savedCredentials) {
                if (credentials.equals(profile)) {
                    // Stored passwords may be encrypted. They are decrypted in place so later
                    // reads of getPassword see plain text.
                    if (profile.isPasswordSaved() && profile.isPasswordEncrypted()) {
                        profile.decryptPassword(Cryptor.Companion.getInstance(requireActivity()));
                    }
                    currentCredentials = profile;
                    // The toggles change programmatically inside applySavedCredentials. Detaching
                    // the listeners stops rememberMeListener from unchecking the password toggle
                    // as a side effect.
                    detachCheckListeners();
                    applySavedCredentials(false);
                    attachCheckListeners();
                    // a matching profile has been found so we can stop
                    return;
                }
            }
            // No saved profile matches. The selection is dropped, and the toggles fall back to the
            // sticky remember flags.
            currentCredentials = null;
            detachCheckListeners();
            updateRememberState();
            attachCheckListeners();
        }
    };

    /**
     * Registered on the domain and username fields only; the password field uses PasswordWatcher.
     * Clearing all pending callbacks makes the lookup debounced. Example: typing "abc" quickly
     * runs a single lookup, 100 ms after "c".
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        handler.removeCallbacksAndMessages(null);
        // Consumes the one-shot flag, so a password filled in from a scan or a picked profile is
        // wiped the first time the account fields are edited.
        if (suppressPasswordClear) {
            suppressPasswordClear = false;
            passwordField.setText("");
        }
        // While scanned data is being applied, no lookup is scheduled, so a saved profile cannot
        // overwrite the scanned values.
        if (!qrScanned) {
            handler.postDelayed(profileMatchRunnable, 100);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * The forgot-password link is shown only while a domain is typed, because its click handler
     * passes the domain as the server name.
     */
    @Override
    public void afterTextChanged(Editable arg0) {
        if (forgotPasswordView != null) {
            if (domainField.getText().toString().length() > 0) {
                forgotPasswordView.setVisibility(View.VISIBLE);
            } else {
                forgotPasswordView.setVisibility(View.INVISIBLE);
            }
        }
        if (hasAllFields()) {
            applyButton.setEnabled(true);
        } else {
            applyButton.setEnabled(false);
        }
        // Emptying every field resets both toggles. The listeners are attached at this point, so
        // unchecking remember-me also disables the password toggle.
        if (isAllFieldsEmpty()) {
            rememberMeToggle.setChecked(false);
            rememberPasswordToggle.setChecked(false);
        }
    }

    /**
     * Checks that all three fields are non-empty. Whitespace counts as content, because the text
     * is not trimmed.
     */
    public final boolean hasAllFields() {
        return domainField.getText().toString().length() > 0 &&
                usernameField.getText().toString().length() > 0 &&
                passwordField.getText().toString().length() > 0;
    }

    public boolean isAllFieldsEmpty() {
        return domainField.getText().toString().isEmpty() && usernameField.getText().toString().isEmpty() &&
                passwordField.getText().toString().isEmpty();
    }

    /**
     * Attached to the password field last in onCreateView, so the initial prefill does not trigger
     * it. Like afterTextChanged, it keeps the apply button and toggles in step, and it also tracks
     * whether the password still comes from a QR code.
     */
    public class PasswordWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            if (hasAllFields()) {
                applyButton.setEnabled(true);
            } else {
                applyButton.setEnabled(false);
            }
            if (isAllFieldsEmpty()) {
                rememberMeToggle.setChecked(false);
                rememberPasswordToggle.setChecked(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Editing the password of a QR-derived profile ends QR mode. Typing the exact same
            // password again brings it back, because the new text is compared to the stored one.
            if (currentCredentials != null && currentCredentials.isFromQrCode()) {
                qrLoginPending = (s.toString().equals(currentCredentials.getPassword()));
            } else {
                qrLoginPending = false;
            }
        }
    }

    /**
     * Both buttons of the update and remove dialogs call it, so the login continues whatever the
     * user answers.
     */
    public interface SetupCallback {
        void onComplete();
    }

    /**
     * Wires up the views and prefills the form from preferences, falling back to Profile. It then
     * either logs in at once or loads the saved profiles in the background.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A layout id of 0 selects the generic login layout.
        int layoutId = getLayoutId();
        View view = inflater.inflate(
                layoutId == 0 ? R.layout.fragment_generic_login : layoutId, container,
                false);

        // The static remember flags are reset here because they would otherwise carry over from an
        // earlier instance.
        rememberEnabled = false;
        rememberPasswordChecked = false;
        loadingText = view.findViewById(R.id.loading_text);
        // The cast requires that drawable to be an animation list. showProgress starts and stops
        // it.
        spinnerAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.black_spining_progress_indicator);
        spinnerImage = view.findViewById(R.id.spinner);
        loadingView = view.findViewById(R.id.loading_view);
        rememberPassword = false;
        rememberMe = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        usernameField = (EditText) view.findViewById(R.id.setup_username);
        Typeface typeFace = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf");
        Typeface.createFromAsset(getResources().getAssets(), "myriad_pro_regular.otf");

        usernameField.setTypeface(typeFace);
        passwordField = (EditText) view.findViewById(R.id.setup_password);
        passwordField.setTypeface(typeFace);

        domainField = (EditText) view.findViewById(R.id.setup_domain);
        domainField.setTypeface(typeFace);
        rememberMeToggle = (CompoundButton) view.findViewById(R.id.remember_me);
        rememberPasswordToggle = (CompoundButton) view.findViewById(R.id.remember_my_password);
        selectProfileView = view.findViewById(R.id.select_from_profile);
        applyButton = (Button) view.findViewById(R.id.setup_apply);
        applyButton.setOnClickListener(this);

        // Created on the main thread, so the debounced profileMatchRunnable posts run there.
        handler = new Handler();

        // The link stays INVISIBLE until a domain is typed. It is wired up only when the
        // forgot-password feature is enabled.
        if (DeviceUtils.isForgotPasswordEnabled()) {
            forgotPasswordView = view.findViewById(R.id.tv_forgot_password);
            if (forgotPasswordView != null) {
                forgotPasswordView.setVisibility(View.INVISIBLE);
                forgotPasswordView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                getActivity(),
                                getForgotPasswordActivity()
                        );
                        intent.putExtra("serverName", domainField.getText().toString().trim());
                        startActivity(intent);
                    }
                });
            }
        }

        // Added before the setText calls below, so prefilling the form already schedules a profile
        // lookup.
        domainField.addTextChangedListener(this);
        usernameField.addTextChangedListener(this);

        // Auto-login further down fires only when all three of these values are non-empty.
        String usernameToShow = prefs.getString(getString(R.string.pref_username_toshow_saved_profile_key), "");
        String passwordToShow = prefs.getString(getString(R.string.pref_passwd_toshow_key), "");
        String domainToShow = prefs.getString(getString(R.string.pref_domain_toshow_key), "");
        final String defaultPassword = prefs.getString(getString(R.string.pref_passwd_toshow_saved_profile_key), "");
        final String defaultDomain = prefs.getString(getString(R.string.pref_domain_toshow_saved_profile_key), "");

        // The remembered profile's password and domain are pushed into Profile, so the fallbacks
        // below read them.
        if (defaultPassword.length() > 0) {
            Profile.setPassword(getActivity(), defaultPassword);
        }
        if (defaultDomain.length() > 0) {
            Profile.setServer(getActivity(), defaultDomain);
        }

        // Preference values win over Profile for username and password. The domain always comes
        // from Profile.
        final String username = usernameToShow.length() > 0 ? usernameToShow : Profile.getUsername(getActivity());
        final String password = passwordToShow.length() > 0 ? passwordToShow : Profile.getPassword(getActivity());
        final String domain = Profile.getServer(getActivity());

        usernameField.setText(username);
        passwordField.setText(password);
        // When a subclass hides the domain, this class never writes to the domain field.
        if (!isDomainHidden()) {
            domainField.setText(domain);
        }
        if (rememberMeToggle instanceof ToggleButton) {
            ((ToggleButton) rememberMeToggle).setTextOn("");
            ((ToggleButton) rememberMeToggle).setTextOff("");
        }
        if (rememberPasswordToggle instanceof ToggleButton) {
            ((ToggleButton) rememberPasswordToggle).setTextOn("");
            ((ToggleButton) rememberPasswordToggle).setTextOff("");
        }

        selectProfileView.setOnClickListener(new SelectProfileClickListener());

        // The listeners are attached before any programmatic toggle change below, so those changes
        // apply the remember-me rules.
        attachCheckListeners();
        // Auto-login path, which requires the presenter to be set already. Example: with username,
        // password and domain all stored, presenter.login runs immediately and the profile picker
        // is hidden.
        if (usernameToShow.length() > 0 && passwordToShow.length() > 0 && domainToShow.length() > 0) {
            // The remember or QR flag comes from the selected profile's QR flag if one is
            // selected, otherwise from qrLoginPending.
            boolean autoRemember;
            if (currentCredentials != null) {
                autoRemember = currentCredentials.isFromQrCode();
            } else {
                autoRemember = qrLoginPending;
            }
            // auto login
            String serverUrl = getServerUrl();
            // The presenter's server URL is overridden only when the subclass returns a non-empty
            // one.
            if (serverUrl != null && !serverUrl.isEmpty()) {
                presenter.setServerUrl(serverUrl);
            }
            presenter.login(usernameToShow, passwordToShow, domainToShow, autoRemember);
            selectProfileView.setVisibility(View.GONE);
        } else {
            // autoSelect is true here, so a matching saved profile also fills its password into
            // the form.
            new LoadCredentialsTask(true).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    (Void[]) null
            );
        }
        // Keeps the soft keyboard hidden when the screen first appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (hasAllFields()) {
            applyButton.setEnabled(true);
        } else {
            applyButton.setEnabled(false);
        }
        if (isAllFieldsEmpty()) {
            rememberMeToggle.setChecked(false);
            rememberPasswordToggle.setChecked(false);
        }
        // Added last, so none of the prefills above recompute qrLoginPending.
        passwordField.addTextChangedListener(passwordWatcher);
        return view;
    }

    /**
     * Saves the DNS value until the result comes back, re-enables the form, and starts the
     * two-factor activity. Its RESULT_OK goes through onActivityResult into onCredentialsLoaded2.
     */
    @Override
    public void startTwoFactorAuthentication(String customDNS, String deasHash, String twoFactorId, boolean isQrCode, String username, String password, Long expiedTime) {
        pendingCustomDns = customDNS;
        setFieldsEnabled();

        // Start the two-factor authentication activity
        Intent intent = new Intent(getActivity(), getTwoFactorActivity());
        intent.putExtra(RootTwoFactorAuthenticationActivity.getAddressKey(), customDNS);
        intent.putExtra(RootTwoFactorAuthenticationActivity.getUsernameKey(), deasHash);
        intent.putExtra(RootTwoFactorAuthenticationActivity.getPasswordKey(), twoFactorId);
        intent.putExtra(RootTwoFactorAuthenticationActivity.getIsQrCodeKey(), isQrCode);
        intent.putExtra(RootTwoFactorAuthenticationActivity.getRegistrationIdKey(), username);
        intent.putExtra(RootTwoFactorAuthenticationActivity.getEmailKey(), password);
        intent.putExtra(RootTwoFactorAuthenticationActivity.getExpiryTimeKey(), expiedTime);
        startActivityForResult(intent, TWFA_REQUEST_CODE);
    }

    /**
     * Started on the activity rather than the fragment, so the result arrives in the activity's
     * onActivityResult.
     */
    public class SelectProfileClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // When there are no saved profiles, a toast is shown instead of opening the picker.
            if (savedCredentials != null && savedCredentials.size() >= 1) {
                Intent intent = new Intent(getActivity(),
                        getProfileActivity());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivityForResult(intent, PROFILE_REQUEST_CODE);
                activity.overridePendingTransition(R.anim.slide_in_up, 0);
            } else {
                Toast.makeText(getActivity(), getString(R.string.no_profile),
                        Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * onPreExecute runs on the UI thread and captures the form as resolved credentials.
     * doInBackground reloads the static list and selects the first profile that matches.
     * onPostExecute applies the result through onCredentialsLoaded.
     */
    public class LoadCredentialsTask extends AsyncTask<Void, Void, Void> {

        public LoginCredentials matchCredentials = null;
        public boolean autoSelect;

        public LoadCredentialsTask(boolean autoSelect) {
            this.autoSelect = autoSelect;
        }

        @Override
        public Void doInBackground(Void... aVoid) {

            // The static list is replaced entirely, so entries removed earlier by
            // removeCredentials reappear if they are still in the database.
            ProfileDatabase db = ProfileDatabase.Companion.getInstance(getActivity());
            savedCredentials = db.getProfilesSortedByServer();
            ArrayList<LoginCredentials> testCredentials = new ArrayList<LoginCredentials>();
            if (!savedCredentials.isEmpty()) {
                for (LoginCredentials profile : savedCredentials) {
                    // The match is tested against the credentials captured in onPreExecute, which
                    // may be null.
                    if (profile.matches(matchCredentials)) {
                        if (profile.isPasswordSaved() && profile.isPasswordEncrypted()) {
                            profile.decryptPassword(Cryptor.Companion.getInstance(getActivity()));
                        }
                        currentCredentials = profile;
                        // Setting the sticky flags means a later updateRememberState shows
                        // remember-me checked and restores the password toggle.
                        rememberEnabled = true;
                        rememberPasswordChecked = profile.isPasswordSaved();
                        // A matched profile that needs updating is written back. At most one
                        // profile is written, because the loop breaks at the first match.
                        if (profile.needsUpdate()) {
                            testCredentials.add(profile);
                        }
                        break;
                    }
                }
            }
            db.saveProfiles(testCredentials);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            onCredentialsLoaded(autoSelect);
            matchCredentials = null;
        }

        @Override
        public void onPreExecute() {
            matchCredentials = resolveCredentials();
        }

    }

    /**
     * Prefers the database's profile for this domain and username, decrypted. Otherwise it returns
     * the form values if they are valid, otherwise null. Example: the form holds domain "d" and
     * user "u", and the database has that pair, so the stored profile comes back and the typed
     * password is ignored.
     */
    public LoginCredentials resolveCredentials() {
        LoginCredentials credentials = new LoginCredentials(domainField.getText().toString(),
                usernameField.getText().toString(), passwordField.getText().toString());

        // look up saved credentials
        ProfileDatabase db = ProfileDatabase.Companion.getInstance(requireContext());
        LoginCredentials savedProfile = db.findProfile(credentials.getDomain(),
                credentials.getUsername());
        if (savedProfile != null && savedProfile.isValid()) {
            savedProfile.decryptPassword(Cryptor.Companion.getInstance(requireContext()));
            savedProfile.getPassword();
            return savedProfile;
        }

        if (credentials.isValid()) {
            for (LoginCredentials profile : savedCredentials) {
                if (profile != null && profile.equals(credentials)) {
                    break;
                }
            }
            // No stored profile exists, so the typed credentials are returned as they are.
            return credentials;
        }

        return null;
    }

    public abstract Class<? extends FrsipProfileActivity> getProfileActivity();

    public abstract Class<? extends RootForgotPasswordActivity> getForgotPasswordActivity();

    /**
     * Runs on the UI thread after profiles load. It tells the presenter, tries to restore a match,
     * and shows the profile picker only when profiles exist.
     */
    public void onCredentialsLoaded(boolean autoSelect) {
        if (presenter != null) {
            presenter.onProfilesLoaded();
        }
        if (savedCredentials != null && savedCredentials.size() > 0) {
            restoreMatchingCredentials(autoSelect);
            selectProfileView.setVisibility(View.VISIBLE);
        } else {
            selectProfileView.setVisibility(View.GONE);
        }

        // With nothing selected, the toggles are rebuilt from the sticky flags.
        if (currentCredentials == null) {
            updateRememberState();
        }

    }

    /**
     * Same matching as profileMatchRunnable, with autoSelect passed through. An exception while
     * checking one profile is logged and the loop moves on to the next profile.
     */
    public void restoreMatchingCredentials(boolean autoSelect) {
        if (savedCredentials != null && savedCredentials.size() >= 1) {
            LoginCredentials testProfile = new LoginCredentials(domainField.getText().toString(),
                    usernameField.getText().toString(), passwordField.getText().toString());

            for (LoginCredentials profile : savedCredentials) {
                if (profile != null) {
                    try {
                        if (profile.equals(testProfile)) {
                            if (profile.isPasswordSaved() && profile.isPasswordEncrypted()) {
                                profile.decryptPassword(Cryptor.Companion.getInstance(requireActivity()));
                            }
                            currentCredentials = profile;

                            detachCheckListeners();
                            applySavedCredentials(autoSelect);
                            attachCheckListeners();

                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // couldnt find a matching profile
            detachCheckListeners();
            updateRememberState();
            attachCheckListeners();

        }

    }

    /**
     * Always used as a pair with attachCheckListeners around programmatic toggle changes, so the
     * listener rules do not fire.
     */
    public void detachCheckListeners() {
        rememberMeToggle.setOnCheckedChangeListener(null);
        rememberPasswordToggle.setOnCheckedChangeListener(null);
    }

    public void attachCheckListeners() {
        rememberMeToggle.setOnCheckedChangeListener(rememberMeListener);
        rememberPasswordToggle.setOnCheckedChangeListener(rememberPasswordListener);

    }

    /**
     * Aligns the form and toggles with the selected saved profile. If the presenter asks for a
     * clear, it first drops the selection and empties the form on the next UI frame, then carries
     * on with currentCredentials null.
     */
    public void applySavedCredentials(boolean autoSelect) {
        if (presenter != null && presenter.shouldClearCredentials()) {
            removeCredentials(currentCredentials);
            currentCredentials = null;
            if (getView() != null) {
                getView().post(new Runnable() {

                    @Override
                    public void run() {
                        if (!isDomainHidden()) {
                            domainField.setText("");
                        }
                        usernameField.setText("");
                        passwordField.setText("");
                        rememberMeToggle.post(new Runnable() {

                            @Override
                            public void run() {
                                rememberMeToggle.setChecked(false);

                            }
                        });
                        rememberPasswordToggle.setChecked(false);
                        usernameField.setEnabled(true);
                        passwordField.setEnabled(true);
                        domainField.setEnabled(true);
                        // Releases the presenter's clear request only after the form has actually
                        // been emptied.
                        presenter.setClearCredentials(false);
                    }
                });
            }
            if (confirmDialog != null) {
                confirmDialog.dismiss();
            }
        }

        // When autoSelect is true, the next account-field edit wipes the password.
        suppressPasswordClear = autoSelect;

        LoginCredentials newDetails = resolveCredentials();
        // A selected profile is used only if it is still in the loaded list (by equals). Otherwise
        // only the toggles are refreshed.
        if (currentCredentials != null) {
            // if the currently selected credentials aren't saved then don't even consider them as
            // an update made to them
            if (savedCredentials == null || savedCredentials.contains(currentCredentials)) {
                // ok, we can continue
            } else {
                // abort
                updateRememberState();
                return;
            }
        } else {
            // The form describes credentials that are not saved, so the toggles are left
            // untouched.
            if (newDetails != null &&
                    savedCredentials != null && !savedCredentials.contains(newDetails)) {
                // not an update to saved credentials, abort
                return;
            }

            // No resolved credentials, or no list to check them against, so the toggles are
            // refreshed from the sticky flags.
            if (newDetails == null
                    || (savedCredentials == null || !savedCredentials.contains(newDetails))) {
                // no saved credentials to work with, abort
                updateRememberState();
                return;
            }

            if (savedCredentials != null && savedCredentials.contains(newDetails)) {
                currentCredentials = newDetails;
            }

        }

        // From here on currentCredentials is non-null.
        String currentDomain = domainField.getText().toString();
        String currentUser = usernameField.getText().toString();

        // Only fields that differ are written, so unchanged fields do not fire the text watchers
        // and schedule another lookup.
        if (!currentDomain.equals(currentCredentials.getDomain()) && !isDomainHidden()) {
            domainField.setText(currentCredentials.getDomain());
        }

        if (!currentUser.equals(currentCredentials.getUsername())) {
            usernameField.setText(currentCredentials.getUsername());
        }

        // The password is set after the domain and username, so a password clear triggered by
        // their setText calls through suppressPasswordClear cannot wipe it.
        if (autoSelect) {
            passwordField.setText(currentCredentials.getPassword());
        }

        // While a saved profile is selected, remember-me is forced on and locked. The password
        // toggle reflects whether a password is stored. Example: a profile with an empty password
        // leaves the toggle unchecked but enabled.
        detachCheckListeners();
        rememberMe = true;
        rememberMeToggle.setChecked(true);
        rememberMeToggle.setEnabled(false);
        if (currentCredentials.getPassword().length() > 0) {
            rememberPasswordToggle.setChecked(true);
            rememberPasswordToggle.setEnabled(true);
            rememberPassword = true;
        } else {
            rememberPasswordToggle.setChecked(false);
            rememberPasswordToggle.setEnabled(true);
            rememberPassword = false;
        }
        attachCheckListeners();
    }

    /**
     * Example: rememberEnabled is false but a profile is selected. Remember-me becomes checked,
     * the password toggle is enabled, and rememberPassword becomes rememberPasswordChecked. With
     * no selection and no sticky flag, remember-me becomes unchecked and the password toggle
     * disabled.
     */
    public void updateRememberState() {
        rememberEnabled = rememberEnabled || (currentCredentials != null);
        rememberMeToggle.setEnabled(true);
        rememberPasswordToggle.setEnabled(false);
        rememberMeToggle.setChecked(rememberMe = rememberEnabled);
        rememberPasswordToggle.setEnabled(rememberEnabled);
        rememberPassword = rememberEnabled && rememberPasswordChecked;
        rememberPasswordToggle.setChecked(rememberPasswordChecked);
    }

    /**
     * Pairs with presenter.start in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        presenter.stop();
    }

    /**
     * Refills the form from the selected profile, including its password, on every resume except
     * the one right after a QR scan. The scan result is delivered before this method runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        presenter.initialize();
        presenter.start();
        if (!qrScanned) {
            applySavedCredentials(true);
        }
        qrScanned = false;
        if (savedCredentials == null || savedCredentials.size() < 1) {
            selectProfileView.setVisibility(View.GONE);
        }

    }

    /**
     * Ensures no error dialog outlives the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissErrorDialog();
    }

    /**
     * Keeps the context used for database and Profile access in onCredentialsLoaded2 and the
     * two-factor result.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // Only the apply button uses this listener.
        if (v.getId() == R.id.setup_apply) {
            attemptLogin();
        }
    }

    /**
     * "Yes" saves the profile with its password and selects it, but only if the save succeeds.
     * "No" leaves the database unchanged. Both answers run the callback.
     */
    public void showUpdatePasswordDialog(final LoginCredentials credentials, final ProfileDatabase db, final String[] credentialsList, final SetupCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(getString(R.string.update_password_heading));
        builder.setMessage(
                getString(R.string.update_password_question)).setCancelable(
                false).setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (db.saveProfile(credentials, true)) {
                            currentCredentials = credentials;
                        }
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                }).setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {

                        dialog.dismiss();
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
        // Kept in a field so that clearing the credentials can dismiss it.
        confirmDialog = builder.create();
        confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                int buttonColor;
                // getButtonColor returns a colour resource id; 0 selects black.
                if (getButtonColor() == 0) {
                    buttonColor = android.R.color.black;
                } else {
                    buttonColor = getButtonColor();
                }
                confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        ContextCompat.getColor(
                                getActivity(), buttonColor));
                confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        ContextCompat.getColor(
                                getActivity(),
                                buttonColor));
            }
        });
        confirmDialog.show();
    }

    /**
     * "Yes" clears the stored password in Profile, drops the QR flag, and saves the profile
     * without a password.
     */
    public void showRemovePasswordDialog(final LoginCredentials credentials, final ProfileDatabase db, final String[] credentialsList, final SetupCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(getString(R.string.remove_password_heading));
        builder.setMessage(
                getString(R.string.remove_password_question)).setCancelable(
                false).setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();

                        Profile.setPassword(getActivity(), "");
                        credentials.setFromQrCode(false);
                        if (db.saveProfile(credentials, false)) {
                            currentCredentials = credentials;
                        }
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                }).setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {

                        dialog.dismiss();
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
        confirmDialog = builder.create();
        confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                int buttonColor;
                if (getButtonColor() == 0) {
                    buttonColor = android.R.color.black;
                } else {
                    buttonColor = getButtonColor();
                }
                confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        ContextCompat.getColor(
                                getActivity(), buttonColor));
                confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        ContextCompat.getColor(
                                getActivity(),
                                buttonColor));
            }
        });
        confirmDialog.show();
    }

    /**
     * commit writes synchronously, unlike the apply used in saveLoginAndProceed.
     */
    public void savePreference(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Final step of every successful login. It hides the keyboard, stores the credentials,
     * notifies the application, schedules token refresh, optionally reports the login, and hands
     * over to the host. The hosting activity must be a RootLoginActivity, or the cast below fails.
     */
    public final void saveLoginAndProceed(String username, String password, String domain) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString(getString(R.string.pref_username_key), username);
        editor.putString(getString(R.string.pref_passwd_key), password);
        editor.putString(getString(R.string.pref_domain_key), domain);
        // apply writes asynchronously. The in-memory preferences are updated at once, so later
        // reads in this process see the new values.
        editor.apply();
        ((RootApplication) getActivity().getApplication()).onCredentialsSaved();
        ((FrsipApplication) getActivity().getApplication()).onAccountChanged();
        RefreshTokenWorker.schedule(getActivity());
        // Reporting depends on a static flag on the login activity and uses values read back from
        // Profile.
        if (RootLoginActivity.reportLogin) {
            LoginReporter.report(
                    getActivity(),
                    Profile.getServerAddress(getActivity()),
                    "13134",
                    Profile.getUsername(getActivity()),
                    Profile.getPassword(getActivity()));
        }
        ((RootLoginActivity) getActivity()).onLoginCompleted(username, password, domain);
        setFieldsEnabled();
    }

    /**
     * The reference is cleared here, and also by the dialog's own dismiss listener.
     */
    public void dismissErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Locks the form and records in preferences that a login is in progress, then calls the
     * presenter. The apply button is re-enabled right away, but the fields stay disabled until an
     * error, two-factor start or success calls setFieldsEnabled.
     */
    public void attemptLogin() {
        applyButton.setEnabled(false);
        usernameField.setEnabled(false);
        passwordField.setEnabled(false);
        domainField.setEnabled(false);
        LoginPreferences.setLoggingIn(getActivity(), true);
        if (usernameField.getText() != null & passwordField.getText() != null &
                domainField.getText() != null) {
            String serverUrl = getServerUrl();
            if (serverUrl != null && !serverUrl.isEmpty()) {
                presenter.setServerUrl(serverUrl);
            }

            // qrLoginPending tells the presenter whether the password came unchanged from a scan.
            presenter.login(usernameField.getText().toString(),
                    passwordField.getText().toString(), domainField.getText().toString(), qrLoginPending);
            applyButton.setEnabled(true);
        } else {
            showErrorDialog(getString(R.string.first_launch_no_login_password));
            setFieldsEnabled();
        }
    }

    /**
     * Re-enables the form after an error, on two-factor start and after saving a login.
     */
    public final void setFieldsEnabled() {
        applyButton.setEnabled(true);
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        domainField.setEnabled(true);
    }

    /**
     * Success handler for direct logins and for two-factor results. It builds the profile to store
     * and saves, updates or deletes it according to the remember flags. Every path ends in
     * saveLoginAndProceed exactly once, directly or through a dialog callback.
     */
    @Override
    public void onCredentialsLoaded2(String finalUsername, String username,
                                     String password, String domain) {
        ((RootApplication) getActivity().getApplication()).onLoginSucceeded();
        dismissErrorDialog();
        String usernameToShow = Profile.getServer(getActivity());
        String domainToShow = Profile.getServer(getActivity());
        String passwordToShow = Profile.getPassword(getActivity());

        LoginCredentials newProfile;
        // The QR flag is copied into Profile and the new profile, then consumed, so the next login
        // does not count as a QR login.
        Profile.setFromQrCode(getActivity(), qrLoginPending);
        // Reuses the selected profile's id, so saving updates that entry instead of adding a new
        // one.
        if (currentCredentials != null) {
            newProfile = new LoginCredentials(usernameToShow,
                    finalUsername, passwordToShow, currentCredentials.getId());
            newProfile.setFromQrCode(qrLoginPending);
            qrLoginPending = false;
        } else {
            newProfile = new LoginCredentials(usernameToShow,
                    finalUsername, passwordToShow);
            newProfile.setFromQrCode(qrLoginPending);
            qrLoginPending = false;
        }
        ProfileDatabase db = ProfileDatabase.Companion.getInstance(context);
        // Remembered logins also write the preference keys that onCreateView reads on the next
        // start.
        if (rememberMe) {
            savePreference(getString(R.string.pref_username_toshow_saved_profile_key), finalUsername);
            savePreference(getString(R.string.pref_domain_toshow_saved_profile_key), domainToShow);
            if (rememberPassword) {
                savePreference(getString(R.string.pref_passwd_toshow_saved_profile_key), passwordToShow);
                // Example: the selected profile stored "old" and the login used "new" with
                // remember-password on, so the user is asked first. If both are "new", the profile
                // is saved directly.
                if (currentCredentials != null && currentCredentials.equals(newProfile) &&
                        currentCredentials.getPassword() != null && currentCredentials.getPassword().length() > 0 &&
                        !currentCredentials.getPassword().equals(newProfile.getPassword())) {
                    // ask before updating password
                    showUpdatePasswordDialog(newProfile, db, new String[]{username, password, usernameToShow}, new SetupCallback() {

                        @Override
                        public void onComplete() {
                            saveLoginAndProceed(username, password, domain);
                        }

                    });
                    return;
                } else {
                    // Keeps the in-memory selection in step with what is being saved.
                    if (currentCredentials != null && currentCredentials.equals(newProfile)) {
                        currentCredentials.setPassword(passwordToShow);
                    }
                    db.saveProfile(newProfile, true);
                }
            } else {
                // The selected profile has a stored password, but remember-password is now off, so
                // the user confirms before it is dropped.
                if (currentCredentials != null && currentCredentials.equals(newProfile) &&
                        currentCredentials.getPassword() != null && currentCredentials.getPassword().length() > 0) {
                    // ask before removing password
                    showRemovePasswordDialog(currentCredentials, db, new String[]{username, password, usernameToShow}, new SetupCallback() {

                        @Override
                        public void onComplete() {
                            saveLoginAndProceed(username, password, domain);
                        }

                    });
                    return;
                } else {
                    if (currentCredentials != null && currentCredentials.equals(newProfile)) {
                        currentCredentials.setPassword("");
                    }
                    // The new profile becomes the selection only when the save succeeds.
                    if (db.saveProfile(newProfile, false)) {
                        currentCredentials = newProfile;
                    }
                }
            }
        } else if (!newProfile.getPassword().equals("-1")) {
            // Without remember-me, the profile is removed from both the database and the in-memory
            // list.
            if (db.deleteProfile(newProfile)) {
                removeCredentials(newProfile);
            }
        }
        saveLoginAndProceed(username, password, domain);
    }

    /**
     * Called by the presenter. It does the same clear as applySavedCredentials, but synchronously,
     * and also resets the toggles.
     */
    @Override
    public void clearSelectedCredentials() {
        removeCredentials(currentCredentials);
        currentCredentials = null;
        if (!isDomainHidden()) {
            domainField.setText("");
        }
        usernameField.setText("");
        passwordField.setText("");
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        domainField.setEnabled(true);
        rememberMeToggle.setChecked(false);
        rememberPasswordToggle.setChecked(false);
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    /**
     * Matches on domain and username rather than equals, and removes only the first hit.
     */
    public static void removeCredentials(LoginCredentials credentials) {
        int index = indexOfCredentials(credentials);
        if (index >= 0) {
            savedCredentials.remove(index);
        }

    }

    /**
     * Example: encode(42) encodes the string "42".
     */
    public static String encode(int value) {
        return encode("" + value);
    }

    /**
     * Null in gives null out, as in the String overload.
     */
    public static String encode(CharSequence text) {
        if (text != null) {
            return encode(text.toString());
        }
        return null;
    }

    public static String encode(String text) {
        if (text != null) {
            return StringEncoder.encode(text);
        }
        return null;
    }

    public static int indexOfCredentials(LoginCredentials credentials) {
        if (credentials == null) {
            return -1;
        }
        return indexOfKeys(credentials.getDomain(), credentials.getUsername());
    }

    /**
     * Empty or null keys, or an empty list, return -1. Otherwise it returns the index of the first
     * entry whose domain and username both match exactly (case-sensitive).
     */
    public static int indexOfKeys(String domain, String username) {
        if (domain == null || domain.length() < 1 || username == null || username.length() < 1) {
            return -1;
        }
        if (savedCredentials == null || savedCredentials.size() < 1) {
            return -1;
        }
        for (int i = 0; i < savedCredentials.size(); i++) {
            LoginCredentials entry = savedCredentials.get(i);
            if (entry == null || !entry.getDomain().equals(domain)
                    || !entry.getUsername().equals(username)) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Handles three results: a QR scan fills the form and logs in, a picked profile fills the
     * form, and a completed two-factor flow finishes the login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RootQrcodeScannerActivity.getRequestCode() && resultCode == Activity.RESULT_OK) {
            // Set before handling, so filling the fields does not schedule lookups.
            // suppressPasswordClear is set afterwards, so the fill itself does not wipe the
            // scanned password.
            qrScanned = true;
            handleQrCodeData(data.getStringExtra(RootQrcodeScannerActivity.getResultKey()));
            suppressPasswordClear = true;
        } else if (requestCode == PROFILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Return from select saved profile with a selected saved profile
            LoginCredentials profile = data.getParcelableExtra("profile_key");
            if (profile.isPasswordSaved() && profile.isPasswordEncrypted()) {
                profile.decryptPassword(Cryptor.Companion.getInstance(getActivity()));
            }
            // The fields filled next schedule a lookup. That lookup finds the form equal to this
            // selection and returns early, so the pick is kept.
            currentCredentials = profile;
            usernameField.setText(profile.getUsername());
            passwordField.setText(profile.getPassword());
            if (!isDomainHidden()) {
                domainField.setText(profile.getDomain());
            }
            // Set after filling, so the fill itself does not consume the one-shot clear.
            suppressPasswordClear = true;
        } else if (requestCode == TWFA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Return from twofactor activities
            Profile.setCustomDns(context, pendingCustomDns);
            onCredentialsLoaded2(data.getStringExtra(RootTwoFactorAuthenticationActivity.CompanionObject.getFinalUsernameKey()),
                    data.getStringExtra(RootTwoFactorAuthenticationActivity.CompanionObject.getSipUsernameKey()),
                    data.getStringExtra(RootTwoFactorAuthenticationActivity.CompanionObject.getSipPasswordKey()),
                    data.getStringExtra(RootTwoFactorAuthenticationActivity.CompanionObject.getAddressResultKey()));
        }
    }

    /**
     * Decrypts the scanned text and parses JSON that must contain username, password and server.
     * It fills the form, ticks both toggles, marks a pending QR login, and logs in. A missing key
     * or any exception ends in a toast with qrLoginPending false.
     */
    public final void handleQrCodeData(String data) {
        try {
            Logger.debug("data from qrcode received");

            String decData = LoginManager.decryptQrCode(data);
            Logger.debug("decrypted data from qrcode");

            JSONObject jsonObject = new JSONObject(decData);
            if (jsonObject.has("username") &&
                    jsonObject.has("password") && jsonObject.has("server")) {
                String username = jsonObject.getString("username");
                String server = jsonObject.getString("server");
                if (!isDomainHidden()) {
                    // The server value is resolved only when the domain is shown and FQDN
                    // resolution is enabled.
                    if (DeviceUtils.isFqdnResolutionEnabled(requireContext())) {
                        server = ServerAddressResolver.INSTANCE.resolveFqdn(server);
                    }
                    domainField.setText(server);
                }
                usernameField.setText(username);
                // The watcher is detached while the password is set, so qrLoginPending is not
                // recomputed from the old selection. It is set explicitly a few lines below.
                passwordField.removeTextChangedListener(passwordWatcher);
                passwordField.setText(jsonObject.getString("password"));
                passwordField.addTextChangedListener(passwordWatcher);
                // Order matters. Checking remember-me runs its listener, which unchecks the
                // password toggle, and the next line checks the password toggle again.
                rememberMeToggle.setChecked(true);
                rememberPasswordToggle.setChecked(true);
                qrLoginPending = true;
                // The selection is kept only for the same username and server, and then it is
                // marked as coming from a QR code.
                if (currentCredentials == null || !currentCredentials.getUsername().equals(username) ||
                        !currentCredentials.getDomain().equals(server)) {
                    currentCredentials = null;

                } else {
                    currentCredentials.setFromQrCode(true);
                }
                // Login automatically after scanning
                attemptLogin();
                return;
            }
            qrLoginPending = false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("Error in parsing data from qrcode. " + e.getMessage());
            qrLoginPending = false;
        }
        Toast.makeText(getActivity(), R.string.qr_code_scan_error,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setPresenter(LoginContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Shows the error, reloads profiles without autoSelect so the typed password stays, and
     * unlocks the form.
     */
    @Override
    public void showLoginError(String error) {
        showErrorDialog(error);
        new LoadCredentialsTask(false).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        setFieldsEnabled();
    }

    /**
     * Posts the dialog to the UI thread. The activity state is checked both before posting and
     * inside the post, because it can change in between. Any existing error dialog is replaced.
     */
    @SuppressLint("NewApi")
    public void showErrorDialog(final String message) {
        try {
            final FragmentActivity activity = getActivity();
            if (activity == null || activity.isFinishing() || activity.isDestroyed() || isRemoving()) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing() || activity.isDestroyed() || !isAdded()) {
                        return;
                    }

                    dismissErrorDialog();

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setMessage(message);
                    builder.setPositiveButton(
                            activity.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    errorDialog = null;
                                }

                            }
                    );
                    errorDialog = builder.create();
                    errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            errorDialog = null;

                        }
                    });
                    errorDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            int buttonColor;
                            if (getButtonColor() == 0) {
                                buttonColor = android.R.color.black;
                            } else {
                                buttonColor = getButtonColor();
                            }
                            if (errorDialog != null) {
                                TextView okButton = errorDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (okButton != null) {
                                    okButton.setTextColor(
                                            ContextCompat.getColor(activity, buttonColor));
                                }
                            }
                        }
                    });
                    try {
                        errorDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        Logger.error("DialogError %s", "Dialog could not be shown: " + e.getMessage());
                        errorDialog = null;
                    }
                }
            });
        } catch (Exception e) {
            Logger.exception(e);
        }

    }

    /**
     * The animation drawable is attached only while progress is shown and detached again when it
     * is hidden.
     */
    @Override
    public void showProgress(boolean displayProgress, String progressMessage) {
        if (displayProgress) {
            loadingView.setVisibility(View.VISIBLE);
            loadingText.setText(progressMessage);
            spinnerImage.setImageDrawable(spinnerAnimation);
            spinnerAnimation.start();
        } else {
            loadingView.setVisibility(View.GONE);
            spinnerAnimation.stop();
            spinnerImage.setImageDrawable(null);
        }
    }

    /**
     * Layout of the login screen; 0 for the generic one.
     */
    public int getLayoutId() {
        return 0;
    }

    /**
     * A colour resource id for dialog buttons; 0 means black.
     */
    public abstract int getButtonColor();

    /**
     * When true, this class never writes to the domain field.
     */
    public abstract boolean isDomainHidden();

    /**
     * A null or empty value keeps the presenter's own server URL.
     */
    public abstract String getServerUrl();

    /**
     * Default two-factor screen. Subclasses may return a subclass of it.
     */
    public Class<? extends RootTwoFactorAuthenticationActivity> getTwoFactorActivity() {
        return RootTwoFactorAuthenticationActivity.class;
    }
}
