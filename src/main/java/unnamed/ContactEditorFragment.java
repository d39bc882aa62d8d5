/*
 * Provides an abstract fragment that edits the contact held in ContactInfo.selectedContact, then
 * creates, updates or deletes it on the server. onCreateView fills the form, either from the
 * selected contact or from a pending number for a new one, and arms focus listeners that enable
 * saving. Save and delete run as AsyncTasks whose background step either sends an AES-encrypted
 * XML request over a raw socket or, when AppSettings.isServerFourPointZero holds, queues a
 * messaging request whose listeners finish the work later on the UI thread. Form values are read
 * into the public string fields, HTML-encoded and validated, then copied into a ContactInfo that
 * is saved locally once the server accepts them. Static flags in ContactInfo, AppState and the
 * host RootMainActivity record unsaved changes and whether the contact list must reload;
 * subclasses only supply the toolbar color.
 */
package unnamed;

import androidx.core.content.ContextCompat;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.network.MessagingRequest;

import welsanor.com.root.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.FragmentsAvailable;
import org.linphone.RootMainActivity;
import org.linphone.setup.RootLoginActivity;

abstract public class ContactEditorFragment extends Fragment {
    /**
     * Holds the outgoing XML request, then the server reply once it is decrypted. After a socket
     * add or update succeeds, the save tasks cut the new id out of this text, so nothing may
     * overwrite it between the background step and onPostExecute.
     */
    public String requestResponse;
    /**
     * Filled only by sendAddSocket and shown by SaveNewContactTask; readAndValidateFields collects
     * its messages in a local string instead.
     */
    public String errorMessages; //Validation messages shown to the user
    /**
     * These string fields hold the HTML-encoded text read from the matching form fields by
     * sendAddSocket or readAndValidateFields. The send methods and the success handlers read them
     * afterwards, so one of those readers must run before any send.
     */
    public String firstName;
    public String firstNamePronunciation;
    public String lastName;
    public String lastNamePronunciation;
    public String department;
    public String nameTitle;
    public String company;
    public String jobTitle;
    public String otherName;
    public String phoneNumber;
    public String mobileNumber;
    public String otherNumber;
    /**
     * Combined SMS value in the form +(code)number, HTML-encoded, or empty when the country code
     * box is empty; for example code 44 and number 2071234567 give +(44)2071234567.
     */
    public String smsNumber;
    /**
     * SMS digits without the country code, kept apart from smsNumber so they can be checked as
     * digits only.
     */
    public String smsNumberRaw;
    /**
     * Country code digits alone, checked as digits only in the same way as smsNumberRaw.
     */
    public String countryCodeDigits;
    public String fax;
    public String email;
    public String location;
    /**
     * Kept as a field because onCreateView, sendAddSocket and readAndValidateFields all need the
     * country code box.
     */
    public EditText countryCodeField;
    public TextView deleteButton;
    public TextView saveButton;
    /**
     * Set from getActivity() by readAndValidateFields and confirmDelete; onUpdateSuccess builds
     * its ContactInfo with it, so an update has to be validated before it succeeds.
     */
    public Context context;
    /**
     * Starts true on each view creation and is cleared by any focus change on a watched field.
     */
    public boolean fieldsUnchanged = true;
    public boolean deleteRequested;
    /**
     * Outcome of the last delete: set by sendDeleteSocket or DeleteContactListener, read by
     * DeleteContactTask or by that listener, and reset to false once handled.
     */
    public boolean saveSucceeded;
    /**
     * Inflated form; every reader and clearFocusListeners look their fields up in it, so they
     * depend on onCreateView having inflated it.
     */
    public View rootView;
    public Typeface boldTypeface;
    public Typeface regularTypeface;
    
    /**
     * This method extracts the country code from a combined
     * string. The string format must be as follows. +(nn)nnnnnnnnnn....
     */
    private String extractCountryCode(String fullNumber){
        // Needs all of '+', '(' and ')' in the text, otherwise returns empty. The text between the
        // first '(' and the first ')' goes through Html.fromHtml to undo the encoding applied when
        // saving, so +(44)2071234567 yields 44. The input must not be null because contains is
        // called on it.
        String extracted = "";

        // Start by checking whether or not the boundaries are provided for the two numbers.
        if (!fullNumber.contains("+") || !fullNumber.contains("(") || !fullNumber.contains(")")){
            return extracted;
        }

        // If the boundaries are specified, then isolate the country code.
        extracted = extracted +  Html.fromHtml(fullNumber.substring(fullNumber.indexOf("(")+1,fullNumber.indexOf(")")));

        return extracted;
    }
    
    /**
     * This method extracts the number after the country code from a combined
     * string. Strings without a country code are returned unchanged.
     */
    private String extractLocalNumber(String fullNumber){
        // Returns the input unchanged unless '+', '(' and ')' all occur; otherwise everything
        // after the first ')' is HTML-decoded, so +(44)2071234567 yields 2071234567 while a plain
        // 2071234567 comes back as it is.
        String extracted = fullNumber;
        String fromHtml;

        // Start by checking whether or not the boundaries are provided for the two numbers.
        if (!fullNumber.contains("+") || !fullNumber.contains("(") || !fullNumber.contains(")")){
            return extracted;
        }

        // If the boundaries are specified, then isolate the number after the country code.
        fromHtml = Html.fromHtml(fullNumber.substring(fullNumber.indexOf(")")+1)).toString();
        extracted = fromHtml;

        return extracted;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Highlights the contacts menu only when the host is RootMainActivity; any other host is
        // left alone.
        if (getActivity() instanceof RootMainActivity) {
            ((RootMainActivity) getActivity()).selectContactsMenu();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout lLayout;

        // Both typefaces are loaded from the app assets on every view creation; the field labels
        // use the bold one and the heading the regular one.
        boldTypeface = Typeface.createFromAsset(getResources().getAssets(), "arial_narrow_bold.ttf");
        regularTypeface = Typeface.createFromAsset(getResources().getAssets(), "arial.ttf");
        // Clears the host's saving and discarded flags so a fresh editor starts with neither set;
        // cancel and the success paths set them back to true when leaving.
        if (getActivity() instanceof RootMainActivity){
            ((RootMainActivity)getActivity()).isSavingChanges = false;
            ((RootMainActivity)getActivity()).discardedChanges = false;
        }

        // If inflation throws any Exception or Error, onCreateView returns null and rootView is
        // not assigned, so the readers and clearFocusListeners have no inflated form to work on.
        try {
            rootView = inflater.inflate(R.layout.activity_fr_sipcontact_editor, container, false);
        }
        catch (Exception ex) {
            return null;
        }
        catch (Error er) {
            return null;
        }
        // Show the pronunciation fields only from version 3.1.2 on.
        // -------------------------------------------------
        if (AppSettings.isVersionAtLeast(RootLoginActivity.serverVersion, "3.1.2")){
            // Pronunciation rows are shown only when the server version is at least 3.1.2; the
            // socket senders use the same test to decide whether to send the pronunciation
            // elements, so the two checks must change together.
            rootView.findViewById(R.id.firstNamePronunciationView).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.lastNamePronunciationView).setVisibility(View.VISIBLE);
            
            ((TextView)rootView.findViewById(R.id.firstNamePronunciatonLabel)).setTypeface(boldTypeface);
            ((TextView)rootView.findViewById(R.id.lastNamePronunciatonLabel)).setTypeface(boldTypeface);
        }
        else{
            rootView.findViewById(R.id.firstNamePronunciationView).setVisibility(View.GONE);
            rootView.findViewById(R.id.lastNamePronunciationView).setVisibility(View.GONE);
        }
        
        ((TextView)rootView.findViewById(R.id.firstNameLabel)).setTypeface(boldTypeface);
        ((TextView)rootView.findViewById(R.id.lastNameLabel)).setTypeface(boldTypeface);
        ((TextView)rootView.findViewById(R.id.nameTitleLabel)).setTypeface(boldTypeface);
        ((TextView)rootView.findViewById(R.id.otherNameLabel)).setTypeface(boldTypeface);
        ((TextView)rootView.findViewById(R.id.phoneNumberLabel)).setTypeface(boldTypeface);
        ((TextView)rootView.findViewById(R.id.mobileNumberLabel)).setTypeface(boldTypeface);
        ((TextView)rootView.findViewById(R.id.otherNumberLabel)).setTypeface(boldTypeface);
        ((TextView)rootView.findViewById(R.id.smsNumberLabel)).setTypeface(boldTypeface);
        ((TextView)rootView.findViewById(R.id.faxLabel)).setTypeface(boldTypeface);
        ((TextView)rootView.findViewById(R.id.emailLabel)).setTypeface(boldTypeface);
        ((TextView)rootView.findViewById(R.id.companyLabel)).setTypeface(boldTypeface);
        ((TextView)rootView.findViewById(R.id.departmentLabel)).setTypeface(boldTypeface);
        ((TextView)rootView.findViewById(R.id.locationLabel)).setTypeface(boldTypeface);
        ((TextView)rootView.findViewById(R.id.jobTitleLabel)).setTypeface(boldTypeface);

        // Delete is hidden for a new contact or when AppSettings reports personal contacts
        // disabled; otherwise the button opens the confirmation in confirmDelete.
        deleteButton = (TextView)rootView.findViewById(R.id.deleteContact);
        if (ContactInfo.editMode.equalsIgnoreCase("new") || !AppSettings.isPersonalEnabled(requireContext()))
            deleteButton.setVisibility(View.GONE);
        else {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete();
                }
            });
        }

        TextView windowHeading = (TextView)rootView.findViewById(R.id.windowHeading);
        windowHeading.setTypeface(regularTypeface);
        countryCodeField = (EditText) rootView.findViewById(R.id.edtSmsCountryCode);
        // Reset on every view creation so a recreated form starts out unchanged.
        fieldsUnchanged = true;

        //Disable the save button, automatically switch it on if there is a field change.
        saveButton = (TextView)rootView.findViewById(R.id.saveContactButton);
        // Save starts disabled; the focus listeners below enable it once any watched field gains
        // or loses focus.
        saveButton.setEnabled(false);

        // In edit mode every field is filled from ContactInfo.selectedContact. Most values go
        // through Html.fromHtml because they were stored HTML-encoded, and the SMS number is split
        // back into its code and local parts.
        if (ContactInfo.editMode == "edit") {
            windowHeading.setText(Html.fromHtml("<b>" + getString(R.string.title_edit_contact) + "</b>"));
            ((EditText) rootView.findViewById(R.id.firstNameField)).setText(ContactInfo.selectedContact.getFirstName());
            ((EditText) rootView.findViewById(R.id.lastNameField)).setText(ContactInfo.selectedContact.getLastName());
            ((EditText) rootView.findViewById(R.id.firstNamePronunciationField)).setText(Html.fromHtml(ContactInfo.selectedContact.firstNamePronunciation));
            ((EditText) rootView.findViewById(R.id.lastNamePronunciationField)).setText(Html.fromHtml(ContactInfo.selectedContact.lastNamePronunciation));
            ((EditText) rootView.findViewById(R.id.otherNameField)).setText(Html.fromHtml(ContactInfo.selectedContact.otherName));
            ((EditText) rootView.findViewById(R.id.phoneNumberField)).setText(Html.fromHtml(ContactInfo.selectedContact.phoneNumber));
            ((EditText) rootView.findViewById(R.id.mobileNumberField)).setText(Html.fromHtml(ContactInfo.selectedContact.mobileNumber));
            ((EditText) rootView.findViewById(R.id.otherNumberField)).setText(Html.fromHtml(ContactInfo.selectedContact.otherNumber));
            // Splits the stored +(code)number into the two boxes; a value without the markers
            // lands whole in the number box and leaves the code box empty.
            countryCodeField.setText(extractCountryCode(ContactInfo.selectedContact.smsNumber));
            ((EditText) rootView.findViewById(R.id.smsNumberField)).setText(extractLocalNumber(ContactInfo.selectedContact.smsNumber));
            ((EditText) rootView.findViewById(R.id.faxField)).setText(Html.fromHtml(ContactInfo.selectedContact.fax));
            ((EditText) rootView.findViewById(R.id.emailField)).setText(Html.fromHtml(ContactInfo.selectedContact.email));
            ((EditText) rootView.findViewById(R.id.locationField)).setText(Html.fromHtml(ContactInfo.selectedContact.location));
            ((EditText) rootView.findViewById(R.id.nameTitleField)).setText(Html.fromHtml(ContactInfo.selectedContact.nameTitle));
            ((EditText) rootView.findViewById(R.id.companyField)).setText(Html.fromHtml(ContactInfo.selectedContact.company));
            ((EditText) rootView.findViewById(R.id.departmentField)).setText(Html.fromHtml(ContactInfo.selectedContact.department));
            ((EditText) rootView.findViewById(R.id.jobTitleField)).setText(Html.fromHtml(ContactInfo.selectedContact.jobTitle));
        }
        else if(ContactInfo.editMode == "new") {
            windowHeading.setText(Html.fromHtml("<b>" + getString(R.string.title_edit_contact) + "</b>"));
            // A pending number is placed in the phone field once and then cleared, so opening the
            // editor again does not fill it a second time.
            if (ContactInfo.pendingNumber.length() > 0){
                ((EditText) rootView.findViewById(R.id.phoneNumberField)).setText(ContactInfo.pendingNumber);
                ContactInfo.pendingNumber = "";
            }
        }

        // Keep the soft keyboard hidden when this fragment is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Each watched field gets the same listener. Any focus change, gained or lost, marks the
        // form dirty in both the local flag and the shared ContactInfo flag and enables save. The
        // text itself is never compared, so merely focusing a field counts as a change.
        EditText firstNameField = (EditText) rootView.findViewById(R.id.firstNameField);
        firstNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });

        EditText lastNameField = (EditText) rootView.findViewById(R.id.lastNameField);
        lastNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });
        
        EditText firstNamePronunciationField = (EditText) rootView.findViewById(R.id.firstNamePronunciationField);
        firstNamePronunciationField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });
        
        EditText lastNamePronunciationField = (EditText) rootView.findViewById(R.id.lastNamePronunciationField);
        lastNamePronunciationField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });

        EditText otherNameField = (EditText) rootView.findViewById(R.id.otherNameField);
        otherNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });

        EditText phoneNumberField = (EditText) rootView.findViewById(R.id.phoneNumberField);
        phoneNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });

        EditText mobileNumberField = (EditText) rootView.findViewById(R.id.mobileNumberField);
        mobileNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });
        EditText otherNumberField = (EditText) rootView.findViewById(R.id.otherNumberField);
        otherNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });
        EditText smsNumberField = (EditText) rootView.findViewById(R.id.smsNumberField);
        smsNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });
        // The country code box is watched like the others, through the field that the readers also
        // use.
        countryCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });
        EditText faxField = (EditText) rootView.findViewById(R.id.faxField);
        faxField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });
        EditText emailField = (EditText) rootView.findViewById(R.id.emailField);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });
        EditText locationField = (EditText) rootView.findViewById(R.id.locationField);
        locationField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });
        EditText nameTitleField = (EditText) rootView.findViewById(R.id.nameTitleField);
        nameTitleField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });
        EditText companyField = (EditText) rootView.findViewById(R.id.companyField);
        companyField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });
        EditText departmentField = (EditText) rootView.findViewById(R.id.departmentField);
        departmentField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });
        EditText jobTitleField = (EditText) rootView.findViewById(R.id.jobTitleField);
        jobTitleField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                fieldsUnchanged = false;
                ContactInfo.noUnsavedChanges = false;
                saveButton.setEnabled(true);
            }
        });

        //Defines what occurs when the user selects "Cancel"
        TextView cancelButton = (TextView)rootView.findViewById(R.id.editorCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel marks ContactInfo.noUnsavedChanges true before leaving, so code that
                // checks that flag after the pop sees no pending edits. Inside RootMainActivity it
                // clears the active fragment and pops at once; any other host finishes the
                // activity.
                ContactInfo.noUnsavedChanges = true;
                if (getActivity() instanceof  RootMainActivity){
                    ((RootMainActivity)getActivity()).isSavingChanges = true;
                    ((RootMainActivity)getActivity()).activeFragment = null;
                    getParentFragmentManager().popBackStackImmediate();
                }
                else{
                    getActivity().finish();
                }
            }
        });

        //Defines what occurs when the user selects "Save"
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button path goes through saveContact, which sets no target fragment, so a
                // successful add or update returns to the previous screen.
                saveContact(); 
            }
        });
        // Toolbar Color
        // ----------------------------
        lLayout = (RelativeLayout) rootView.findViewById(R.id.rlMenu);
        // A subclass returning 0 gets black; any other value is used as a color resource id and
        // resolved through ContextCompat.
        int customColor = getToolbarColor() == 0 ? android.R.color.black : getToolbarColor();
        lLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), customColor));
        return rootView;
    }

    /**
     * Color resource id for the toolbar strip; returning 0 selects black.
     */
    abstract public int getToolbarColor();

    /**
     * This method sends a request to the server to add the contact.
     * It returns any of the following values:
     *  0: SUCCESS, 1: FAILURE, 2: LOCAL VALIDATION ERROR, 3: SENT REQUEST
     * @param fragment     The fragment shown after success. Pass null to return to the previous screen.
     * @param argList       The data passed to the next fragment. Pass null if not applicable, and if "fragment" is null.
     * @param reload        Passed on together with "fragment".
     * Unless "fragment" is null, this method takes the user to the "fragment" after the user presses okay to the alert dialog.
     */
    public int sendAddSocket(FragmentsAvailable fragment, Bundle argList, boolean reload) {

        // Initialize all fields within the editor.
        // ---
        EditText firstNameField = (EditText)rootView.findViewById(R.id.firstNameField);
        EditText lastNameField = (EditText)rootView.findViewById(R.id.lastNameField);

        // Runs on the SaveNewContactTask background thread and reads the views straight from
        // rootView, after onPreExecute has removed the focus listeners.
        EditText firstNamePronunciationField = (EditText)rootView.findViewById(R.id.firstNamePronunciationField);
        EditText lastNamePronunciationField = (EditText)rootView.findViewById(R.id.lastNamePronunciationField);
        
        EditText otherNameField = (EditText)rootView.findViewById(R.id.otherNameField);
        EditText phoneNumberField = (EditText)rootView.findViewById(R.id.phoneNumberField);
        EditText mobileNumberField = (EditText)rootView.findViewById(R.id.mobileNumberField);
        EditText otherNumberField = (EditText)rootView.findViewById(R.id.otherNumberField);
        EditText smsNumberField = (EditText)rootView.findViewById(R.id.smsNumberField);
        EditText faxField = (EditText)rootView.findViewById(R.id.faxField);
        EditText nameTitleField = (EditText)rootView.findViewById(R.id.nameTitleField);
        EditText departmentField = (EditText)rootView.findViewById(R.id.departmentField);
        EditText jobTitleField = (EditText)rootView.findViewById(R.id.jobTitleField);
        EditText companyField = (EditText)rootView.findViewById(R.id.companyField);
        EditText emailField = (EditText)rootView.findViewById(R.id.emailField);
        EditText locationField = (EditText)rootView.findViewById(R.id.locationField);
        // Read the data fields into the corresponding string variables.
        // ---
        this.firstName = TextUtils.htmlEncode(firstNameField.getText().toString());
        // Values are HTML-encoded as they are read so they can sit inside the XML request; for
        // example a company typed as A&B becomes A&amp;B, and the same encoded text is later
        // stored locally.
        this.lastName = TextUtils.htmlEncode(lastNameField.getText().toString());

        this.firstNamePronunciation = TextUtils.htmlEncode(firstNamePronunciationField.getText().toString());
        this.lastNamePronunciation = TextUtils.htmlEncode(lastNamePronunciationField.getText().toString());

        this.otherName = TextUtils.htmlEncode(otherNameField.getText().toString());
        this.phoneNumber = TextUtils.htmlEncode(phoneNumberField.getText().toString());
        this.mobileNumber = TextUtils.htmlEncode(mobileNumberField.getText().toString());
        this.otherNumber = TextUtils.htmlEncode(otherNumberField.getText().toString());
        // The combined SMS value is built only when a country code was entered: code 44 with
        // number 2071234567 becomes +(44)2071234567, while an empty code gives an empty value even
        // if a number was typed.
        this.smsNumber = countryCodeField.getText().toString().isEmpty() ? "" : TextUtils.htmlEncode(
                "+("+countryCodeField.getText().toString()+")"+smsNumberField.getText().toString());
        // The two SMS parts are also kept on their own so each can be checked for digits only.
        this.countryCodeDigits = TextUtils.htmlEncode(countryCodeField.getText().toString());
        this.smsNumberRaw = TextUtils.htmlEncode(smsNumberField.getText().toString());
        this.fax = faxField.getText().toString();
        this.email = TextUtils.htmlEncode(emailField.getText().toString());
        this.location = TextUtils.htmlEncode(locationField.getText().toString());
        this.nameTitle = TextUtils.htmlEncode(nameTitleField.getText().toString());
        this.jobTitle = TextUtils.htmlEncode(jobTitleField.getText().toString());
        this.company = TextUtils.htmlEncode(companyField.getText().toString());
        this.department = TextUtils.htmlEncode(departmentField.getText().toString());
        // Validate the entries.
        // ---
        errorMessages = "";

        // NO name fields are required but at least one must be supplied else display an error message.
        if (firstName.length() < 1 && lastName.length() < 1 && otherName.length() < 1)
        {
            // Each failed rule appends its own resource string, so several messages can be shown
            // together.
            errorMessages = getString(R.string.message_contact_no_name);
        }

        // All numbers are optional but at least one must be specified else display an error message.
        if (phoneNumber.length() < 1 && mobileNumber.length() < 1 && otherNumberField.length() < 1)
        {
            errorMessages = errorMessages + getString(R.string.message_contact_no_number);
        }

        // Do some other validation. If any of the validation fails, present the invalid fields error message.
        if (phoneNumber.length() > 0? !isValidPhoneNumber(phoneNumber):false)
        {
            // The number checks form one else-if chain, so at most one invalid-number message is
            // added however many numbers are bad. Phone, mobile and other numbers use
            // isValidPhoneNumber, the SMS parts use digits only, and fax is tested both ways.
            errorMessages = errorMessages + getString(R.string.message_number_invalid);
        }
        else if (mobileNumber.length() > 0? !isValidPhoneNumber(mobileNumber):false)
        {
            errorMessages = errorMessages + getString(R.string.message_number_invalid);
        }
        else if (otherNumber.length() > 0? !isValidPhoneNumber(otherNumber):false)
        {
            errorMessages = errorMessages + getString(R.string.message_number_invalid);
        }
        else if (fax.length() > 0? !isValidPhoneNumber(fax):false)
        {
            errorMessages = errorMessages + getString(R.string.message_number_invalid);
        }
        else if (this.countryCodeDigits.length() > 0? !isDigitsOnly(this.countryCodeDigits):false)
        {
            errorMessages = errorMessages + getString(R.string.message_number_invalid);
        }
        else if (this.smsNumberRaw.length()>0? !isDigitsOnly(this.smsNumberRaw) : false)
        {
            errorMessages = errorMessages + getString(R.string.message_number_invalid);
        }
        else if (fax.length()>0? !isDigitsOnly(fax):false)
        {
            errorMessages = errorMessages + getString(R.string.message_number_invalid);
        }

        // The email rule sits outside that chain, so a bad email adds its message even when a
        // number message is already present.
        if (email.length() > 0? !isValidEmail(email) : false){
            errorMessages = errorMessages + getString(R.string.message_email_address_invalid);
        }

        // If the errorMessages string is longer than 1 character (i.e. it contains an error message) return 2 so that the caller shows it.
        if (errorMessages.length() > 1) {
            // errorMessages stays set for SaveNewContactTask.onPostExecute, which shows it after
            // the error header.
            return 2;
        }
        else {
            // When the server takes messaging requests, the add is queued there and 3 comes back
            // at once; AddContactListener or its error listener handles the outcome later.
            if (AppSettings.isServerFourPointZero(getActivity())) {
                return sendAddRequest(fragment, argList, reload);
            }
            Socket socket = null;
            DataOutputStream dataOutputStream = null;
            DataInputStream dataInputStream = null;
            // Stays 1 unless the reply contains the ok result, so every exception path reports
            // failure.
            int code = 1; // default value
            // Builds the addContact request with id 0 and the encoded fields; the pronunciation
            // elements are sent only to servers at 3.1.2 or later, matching the rows shown in
            // onCreateView.
            try {
                // Send the request.
                // ---
                requestResponse = "<request><auth><user>" + Profile.getUsername(getActivity()) + "</user><password>" +
                        Profile.getPassword(getActivity())
                        + "</password></auth><action><name>addContact</name><data><id>"
                        + "0" + "</id><firstName>" + firstName + "</firstName>" +
                        (AppSettings.isVersionAtLeast(RootLoginActivity.serverVersion, "3.1.2")? "<firstName_p>"+ this.firstNamePronunciation+"</firstName_p><lastName_p>"+ this.lastNamePronunciation+"</lastName_p>":"") +
                        "<lastName>" + lastName + "</lastName>" + "<otherName>" + otherName
                        + "</otherName>" + "<department>"
                        + department + "</department>" + "<company>" + company + "</company>" + "<nameTitle>" + nameTitle
                        + "</nameTitle>" + "<jobTitle>" + jobTitle + "</jobTitle>" + "<phoneNumber>"
                        + phoneNumber + "</phoneNumber>" + "<mobileNumber>" + mobileNumber + "</mobileNumber>" +
                        "<smsNumber>"+smsNumber+"</smsNumber>"+"<otherNumber>" + otherNumber + "</otherNumber>" +
                        "<fax>" + fax + "</fax>" + "<email>"
                        + email + "</email>" + "<location>" + location
                        + "</location><recordType>User</recordType></data></action></request>";

                // ADVANCED ENCRYPTION STANDARD
                byte[] phrase1 =  "REPLACE_WITH_KEY".getBytes("UTF-8");
                // The key phrase's UTF-8 bytes are copied into a 16-byte array, keeping at most
                // the first 16 bytes, which gives a 128-bit AES key.
                byte[] key = new byte[16];
                System.arraycopy(phrase1, 0, key, 0, Math.min(phrase1
                        .length, 16));
                // The whole XML request, credentials included, is encrypted with AES in CBC mode
                // with PKCS5 padding, then wrapped in <request><encrypt>...</encrypt></request>
                // with BytesCodec turning the bytes into text.
                byte[] stringData = requestResponse.getBytes("UTF-8");
                SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The decrypt step below builds its IV the same way, so encryption and decryption
                // must keep the same IV construction.
                byte[] iv = new byte[16];
                IvParameterSpec ivspec = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
                byte[] encrypted = cipher.doFinal(stringData);
                String encryptedRequest = "<request><encrypt>" + BytesCodec.encode(encrypted) + "</encrypt></request>";
                
                // Server address comes from the stored profile and is trimmed before connecting.
                String serverInfo = Profile.getServerAddress(getActivity());

                // The socket constructor throws UnknownHostException for a name that cannot be
                // resolved, which the catch below turns into failure.
                socket = new Socket(serverInfo.trim(), Integer.parseInt("13134"));
                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataInputStream = new DataInputStream(socket.getInputStream());

                // writeBytes writes only the low byte of each char, so the wrapped request must
                // stay within single-byte characters.
                dataOutputStream.writeBytes(encryptedRequest);
                //remove the protocol header
                String response = dataInputStream.readLine().substring(10);
                // The reply is read as a single line, and the first 10 and last 11 characters of
                // its wrapper are dropped. If the stream ends first, readLine returns null and the
                // resulting exception is caught as failure.
                response = response.substring(0,response.length()-11);
                // AES DECRYPTION
                if (response.contains("<encrypt>")) {
                    // An encrypted body has the form <encrypt>...</encrypt>; the 9-character
                    // opening tag and the 10-character closing tag are cut off, leaving the
                    // encoded cipher text.
                    response = response.substring(9);
                    String theBinaryBuffer = response.substring(0,response.length()-10);
                    byte[] iv2 = new byte[16];
                    // Decryption reuses the same cipher object with the same key and an IV built
                    // as for encryption.
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv2));
                    byte[] decrypted2 = cipher
                            .doFinal(BytesCodec.decode(theBinaryBuffer));
                    requestResponse = new String(decrypted2);
                }
                // The first 21 characters are dropped; SaveNewContactTask later searches the rest
                // for the <id> element.
                requestResponse = requestResponse.substring(21);
                // Check the validity of the response.
                // ---
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
                getResources();
                SharedPreferences.Editor editor = prefs.edit();

                // Success is judged only by the literal ok result appearing anywhere in the reply,
                // and the shared unsaved-changes flag follows that verdict.
                if (requestResponse.contains("<result>ok</result>")) {
                    ContactInfo.noUnsavedChanges = true;
                    code = 0; // success
                }
                else {
                    ContactInfo.noUnsavedChanges = false;
                    code = 1;
                }
            }
            catch (UnknownHostException e) {
                ContactInfo.noUnsavedChanges = false;
                code = 1;
            }
            catch (Exception e) {
                ContactInfo.noUnsavedChanges = false;
                code = 1;
            }
            finally
            {
                // Close failures, including those from a socket or stream that was never opened,
                // are swallowed so the code set above is what gets returned.
                try
                {
                    socket.close();
                    dataInputStream.close();
                    dataOutputStream.close();
                }
                catch (Throwable ignored)
                {

                }
            }
            return code;
        }
    }

    /**
     * Sends the encoded fields as POST parameters of a PhonebookCreate messaging request and
     * returns 3 at once, before any reply. Pronunciation keys are always included here, without
     * the version test of the socket path. The fragment, argList and reload values travel inside
     * the listener so navigation can still happen after the asynchronous reply.
     */
    public int sendAddRequest(FragmentsAvailable fragment, Bundle argList, boolean reload) {
        HashMap<String,String> postParams = new HashMap<>();
        postParams.put("firstname", firstName);
        postParams.put("lastname", lastName);
        postParams.put("firstname_p", firstNamePronunciation);
        postParams.put("lastname_p", lastNamePronunciation);
        postParams.put("othername", otherName);
        postParams.put("phone_number", phoneNumber);
        postParams.put("mobile_number", mobileNumber);
        postParams.put("other_number", otherNumber);
        postParams.put("sms_number", smsNumber);
        postParams.put("fax", fax);
        postParams.put("email", email);
        postParams.put("location", location);
        postParams.put("nametitle", nameTitle);
        postParams.put("jobTitle", jobTitle);
        postParams.put("company", company);
        postParams.put("department", department);

        MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.PhonebookCreate;
        MessagingRequest.ResponseListener responseListener = new AddContactListener(action, fragment, argList, reload);
        // On a network error the base listener runs first; then, if the fragment is still
        // attached, the form is marked unsaved and a failure dialog is shown on the UI thread.
        MessagingRequest.ErrorListener errorListener = new MessagingRequest.ErrorListener(getActivity(), action) {
            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                NetworkResponse resp = error.networkResponse;
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ContactInfo.noUnsavedChanges = false;
                        showMessageDialog(getString(R.string.message_add_contact_not_success));
                    }
                });
            }
        };
        // The same request manager is handed to the request and used to queue it.
        MessagingRequest messagingRequest = new MessagingRequest(Messaging.getInstance().getRequestManager(), action, postParams,
                null, responseListener, errorListener);
        Messaging.getInstance().getRequestManager().add(messagingRequest);
        return 3;
    }

    /**
     * Saves a new contact in the background and reports the result.
     */
    public class SaveNewContactTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Result code from sendAddSocket, one of 0, 1, 2 or 3 as documented there; stays 0 if the
         * fragment was detached before the background step.
         */
        public int result = 0;
        /**
         * Navigation target and its arguments, set by startSaveTask and left null or false by
         * saveContact.
         */
        public boolean reload;
        public Bundle argList;
        public FragmentsAvailable fragment;

        @Override
        public Void doInBackground(Void... params) {
            Void result = null;
            // Skips the save if the fragment has lost its activity; the Void result is always null
            // and the outcome travels in the result field.
            if (getActivity() == null)
                return result;
            this.result = sendAddSocket(fragment, argList, reload);
            return result;
        }

        //Shows the outcome of the save.
        @Override
        public void onPostExecute(Void result){
            if (getActivity() == null)
                return;
            // Save is re-enabled after every outcome so the user can try again after a failure.
            saveButton.setEnabled(true);
            if (this.result == 0) {
                // For a socket success the new id is the text between the first <id> and </id> in
                // requestResponse; for example ...<id>57</id>... gives 57, the +4 stepping over
                // the four characters of <id>.
                onAddSuccess(
                        requestResponse.substring(requestResponse.indexOf("<id>") + 4, requestResponse.indexOf("</id>")),
                        fragment, argList, reload);
            }
            else if (this.result == 3) {
                // Result 3 only means the messaging request was queued; AddContactListener reports
                // the real outcome later.
                Toast.makeText(getActivity(), R.string.saving_contacts, Toast.LENGTH_SHORT).show();
            }
            else if (this.result == 2) {
                // Validation failures are shown with the error header placed before the collected
                // messages.
                ContactEditorFragment.this.showMessageDialog(getString(R.string.message_contact_error_header) + errorMessages);
            }
            else {
                showMessageDialog(getString(R.string.message_add_contact_not_success));
            }
        }
        //Stops watching the fields and disables the save button while saving.
        @Override
        public void onPreExecute(){
            if (getActivity() == null)
                return;
            // onPreExecute runs on the UI thread before the background step; listeners are removed
            // first so focus changes during the save do not re-enable the button disabled next.
            clearFocusListeners();
            saveButton.setEnabled(false);
        }
    }

    /**
     * Validates and saves an existing contact in the background and reports the result.
     */
    public class SaveExistingContactTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Defaults to 2 so that an invalid form, which never calls sendUpdateSocket, falls through
         * the result checks without another dialog, since readAndValidateFields has already shown
         * one.
         */
        public int result = 2;
        /**
         * Set in onPreExecute from readAndValidateFields; the background step and onPostExecute
         * both act only when it is true.
         */
        public boolean valid;
        public boolean reload;
        public Bundle argList;
        public FragmentsAvailable fragment;

        @Override
        public Void doInBackground(Void... params) {
            Void result = null;

            //If and only if the data has been locally validated:
            if (valid) this.result = sendUpdateSocket(fragment, argList, reload);
            return result;
        }

        //Shows the outcome of the update.
        @Override
        public void onPostExecute(Void result){
            // Re-enabled first, including when validation failed, so the user can correct the form
            // and try again.
            saveButton.setEnabled(true);

            if (valid){
                if (this.result == 0) {
                    // Socket updates cut the id out of requestResponse just as SaveNewContactTask
                    // does; onUpdateSuccess keeps the current id only when this text is empty.
                    onUpdateSuccess(
                            requestResponse.substring(requestResponse.indexOf("<id>") + 4,
                                    requestResponse.indexOf("</id>")), fragment, argList, reload);
                }
                else if (this.result == 3) {
                    // Result 3 only means the update request was queued; UpdateContactListener
                    // reports the outcome later.
                    Toast.makeText(getActivity(), R.string.updating_contacts_ellipsize, Toast.LENGTH_SHORT).show();
                }
                else if (this.result == 2) {

                }
                else {
                    showMessageDialog(getString(R.string.message_update_contact_not_success));
                }
            }
        }
        //Validates the fields, stops watching them and disables the save button while saving.
        @Override
        public void onPreExecute(){
            // Validation runs here on the UI thread before the background step, so
            // readAndValidateFields can show its dialog and fill the string fields and context
            // that sendUpdateSocket and onUpdateSuccess read.
            valid = ContactEditorFragment.this.readAndValidateFields();
            clearFocusListeners();
            saveButton.setEnabled(false);
        }
    }

    /**
     * This method processes the deletion of a contact to the database by consulting the server.
     */
    public class DeleteContactTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        public Void doInBackground(Void... params) {
            Void result = null;
            if (getActivity() == null)
                return result;
            // For socket servers sendDeleteSocket sets saveSucceeded before returning; for
            // messaging servers it only queues the request and returns.
            sendDeleteSocket();
            return result;
        }

        //Shows the outcome of the deletion.
        @Override
        public void onPostExecute(Void result){
            if (getActivity() == null)
                return;
            // Only the socket path has an outcome at this point: the local copy is deleted only
            // after the server agreed, and saveSucceeded is reset for the next delete. The
            // messaging path just shows a progress toast and leaves the outcome to
            // DeleteContactListener.
            if (!AppSettings.isServerFourPointZero(getActivity())) {
                if (saveSucceeded && ContactInfo.selectedContact.delete()) {
                    onDeleteSuccess();
                }
                else {
                    showMessageDialog(getString(R.string.message_delete_contact_not_success));
                }
                saveSucceeded = false;
            }
            else {
                Toast.makeText(getActivity(), R.string.deleting_contacts_loading_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Carries the navigation target of a messaging add from sendAddRequest through to
     * onAddSuccess.
     */
    public class AddContactListener extends MessagingRequest.ResponseListener {

        public FragmentsAvailable fragment;
        public Bundle argList;
        public boolean reload;

        public AddContactListener(MessagingRequest.MessagingAction action, FragmentsAvailable fragment, Bundle argList, boolean reload) {
            super(action);
            this.fragment = fragment;
            this.argList = argList;
            this.reload = reload;
        }

        @Override
        public void onResponse(final JSONObject response) {
            // The base listener runs first; the rest is skipped if the fragment is detached and
            // otherwise moves to the UI thread, because it shows dialogs and changes fragments.
            super.onResponse(response);
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A true success field leads to onAddSuccess with the id from the record
                        // object; false, or a reply missing those keys and so raising
                        // JSONException, marks the form unsaved and shows the failure dialog.
                        if (response.getBoolean("success")) {
                            ContactInfo.noUnsavedChanges = true;
                            onAddSuccess(response.getJSONObject("record").getString("id"), fragment, argList, reload);
                        }
                        else {
                            ContactInfo.noUnsavedChanges = false;
                            showMessageDialog(getString(R.string.message_add_contact_not_success));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ContactInfo.noUnsavedChanges = false;
                        showMessageDialog(getString(R.string.message_add_contact_not_success));
                    }
                }
            });
        }
    }

    /**
     * Builds a local ContactInfo from the encoded string fields and the server id, saves it, and
     * makes it the selected contact. The shared flags then mark the edit saved and the contact
     * list changed and due for reload. Without a target fragment the user sees a message and the
     * back stack pops at once; with one, a success dialog switches to that fragment when
     * confirmed.
     */
    public final void onAddSuccess(String id, FragmentsAvailable fragment, Bundle argList, boolean reload) {
        //Add the contact information as a new contact.
        ContactInfo contact = new ContactInfo(getActivity());
        contact.id = id;
        contact.setFirstName(ContactEditorFragment.this.firstName);
        contact.setLastName(ContactEditorFragment.this.lastName);
        contact.firstNamePronunciation = firstNamePronunciation;
        contact.lastNamePronunciation = lastNamePronunciation;
        contact.otherName = ContactEditorFragment.this.otherName;
        contact.department = ContactEditorFragment.this.department;
        contact.company = ContactEditorFragment.this.company;
        contact.nameTitle = ContactEditorFragment.this.nameTitle;
        contact.jobTitle = ContactEditorFragment.this.jobTitle;
        contact.phoneNumber = ContactEditorFragment.this.phoneNumber;
        contact.mobileNumber = ContactEditorFragment.this.mobileNumber;
        contact.smsNumber = ContactEditorFragment.this.smsNumber;
        contact.otherNumber = ContactEditorFragment.this.otherNumber;
        contact.fax = ContactEditorFragment.this.fax;
        contact.email = ContactEditorFragment.this.email;
        contact.location = ContactEditorFragment.this.location;
        // Owner is the logged-in profile user, and the record type matches the User type sent to
        // the server.
        contact.owner = Profile.getUsername(getActivity());
        contact.recordType = "User";
        contact.save();
        // Later edits and deletes in this editor work on this new object, including its server id.
        ContactInfo.selectedContact = contact;

        if (getActivity() instanceof RootMainActivity) {
            ((RootMainActivity) getActivity()).discardedChanges = true;
            ((RootMainActivity) getActivity()).isSavingChanges = true;
        }
        ContactInfo.noUnsavedChanges = true;
        AppState.contactsChanged = true;

        AppState.shouldReload = true;

        // A null target leaves straight away while the message dialog is still up; a set target
        // waits for the OK in showSuccessDialog.
        if (fragment == null) {
            showMessageDialog(getString(R.string.message_add_contact_success));
            getParentFragmentManager().popBackStack();
        }
        else {
            showSuccessDialog(getString(R.string.message_add_contact_success), fragment, argList, reload);
        }
    }
    
    /**
     * Matches the whole value against the EMAIL_ADDRESS pattern from android.util.Patterns;
     * callers skip empty values, so a blank email is allowed.
     */
    public final boolean isValidEmail(CharSequence target) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Empty text also matches, because the pattern allows zero digits; for example 123 passes and
     * 12-3 fails.
     */
    public final boolean isDigitsOnly(String target) {
        return target.matches("^[0-9]*$");
    }

    /**
     * Delegates to PhoneNumberUtils.isGlobalPhoneNumber, which also accepts a leading plus sign
     * that the digits-only check would reject.
     */
    public final boolean isValidPhoneNumber(String target) {
        return PhoneNumberUtils.isGlobalPhoneNumber(target);
    }

    /**
     * Shows a non-cancelable message with one OK button. OK leaves the editor only when the
     * message equals the delete-success string, which onDeleteSuccess relies on; every other
     * message just closes the dialog.
     */
    public void showMessageDialog(final String message){
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message); 
        // Defined actions:
        
        alertDialog.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The click may come after the fragment has been detached, so the activity is
                // checked before any use.
                if (getActivity() == null)
                    return;
                // Matching is on the displayed text, so this resource string must stay different
                // from every other message passed here.
                if (message.equals(getString(R.string.message_delete_contact_success))) {
                    if (getActivity() instanceof RootMainActivity)
                        ((RootMainActivity)getActivity()).shouldCheckPhonebook = true;
                    AppState.contactsChanged = true;
                    ContactInfo.noUnsavedChanges = true;

                    if (getActivity() instanceof  RootMainActivity){
                        ((RootMainActivity)getActivity()).discardedChanges = true;
                        ((RootMainActivity)getActivity()).isSavingChanges = true;
                        getParentFragmentManager().popBackStack();
                    }
                    else{
                        getActivity().finish();
                    }
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Non-cancelable dialog using the messaging library's alert layout. OK marks the edit saved
     * and, inside RootMainActivity, switches to the requested fragment with its arguments and
     * reload flag; any other host finishes instead.
     */
    public void showSuccessDialog(String message, final FragmentsAvailable fragment,
                                  final Bundle argList, final boolean reload) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setCancelable(false);

        View dialogView = getActivity().getLayoutInflater().inflate(com.welsanor.messaging.R.layout.alert_dialog_layout, null);

        alertDialog.setView(dialogView);
        alertDialog.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ContactInfo.noUnsavedChanges = true;
                if (getActivity() instanceof  RootMainActivity){
                    ((RootMainActivity)getActivity()).discardedChanges = true;
                    ((RootMainActivity)getActivity()).isSavingChanges = true;
                    if (fragment != null) {
                        ((RootMainActivity) getActivity()).switchFragment(fragment, argList, reload);
                    }
                }
                else{
                    getActivity().finish();
                }
            }
        });
        // The message is written into the layout's text view after the dialog is shown, using the
        // view inflated above.
        alertDialog.show();
        ((TextView)dialogView.findViewById(com.welsanor.messaging.R.id.tvAlertDialogMessage)).setText(message);
    }

    /**
     * This method sends the updated contact to the server.
     * It returns 0 on success, 1 on failure and 3 when the request was sent through the messaging API.
     */
    public int sendUpdateSocket(FragmentsAvailable fragmentsAvailable, Bundle argList, boolean reload) {

        // Newer servers take the request through the messaging API.
        if (AppSettings.isServerFourPointZero(getActivity())) {
            return sendUpdateRequest(fragmentsAvailable, argList, reload);
        }
        // The socket path mirrors sendAddSocket but sends setContact with the selected contact's
        // id, and it does not trim the reply before SaveExistingContactTask searches it for <id>.
        Socket socket = null;
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
        // Stays 1 unless the reply carries the ok result, so every exception path reports failure.
        int code = 1; // default value
        try {
            //Send the user data to the server for update.
            requestResponse = "<request><auth><user>" + Profile.getUsername(getActivity()) + "</user><password>" + Profile.getPassword(getActivity()) + "</password></auth><action><name>setContact</name><data><id>" + ContactInfo.selectedContact.id + "</id><firstName>" +
                    firstName + "</firstName>" + (AppSettings.isVersionAtLeast(RootLoginActivity.serverVersion, "3.1.2")? "<firstName_p>"+ this.firstNamePronunciation+"</firstName_p><lastName_p>"+ this.lastNamePronunciation+"</lastName_p>": "") +
                    "<lastName>" + lastName + "</lastName>" + "<otherName>" + otherName + "</otherName>" + "<department>" +
                    department + "</department>" + "<company>" + company + "</company>" + "<nameTitle>" + nameTitle + "</nameTitle>" + "<jobTitle>" +
                    jobTitle + "</jobTitle>" + "<phoneNumber>" + phoneNumber + "</phoneNumber>" + "<mobileNumber>" + mobileNumber +
                    "</mobileNumber>" + "<smsNumber>"+smsNumber+"</smsNumber>"+"<otherNumber>" + otherNumber + "</otherNumber>" +
                    "<fax>" + fax + "</fax>" + "<email>" +
                    email + "</email>" + "<location>" + location + "</location><recordType>User</recordType></data></action></request>";
            // Logged with the <auth> block removed by withoutCredentials, so the password is not
            // written out.
            Logger.debug("what i'm sending:"+withoutCredentials(requestResponse));
            
            // ADVANCED ENCRYPTION STANDARD
            byte[] phrase1 =  "REPLACE_WITH_KEY".getBytes("UTF-8");
            // Same key derivation, cipher settings and wrapper as sendAddSocket; the two paths
            // must stay identical to talk to the same server.
            byte[] key = new byte[16];
            System.arraycopy(phrase1, 0, key, 0, Math.min(phrase1
                    .length, 16));
            byte[] stringData = requestResponse.getBytes("UTF-8");
            SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            byte[] encrypted = cipher.doFinal(stringData);
            String encryptedRequest = "<request><encrypt>" + BytesCodec.encode(encrypted) + "</encrypt></request>";
            
            String serverInfo = Profile.getServerAddress(getActivity());
            // Same trimmed profile address as the add path; an unknown host is caught below as
            // failure.
            socket = new Socket(serverInfo.trim(), Integer.parseInt("13134"));
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            dataInputStream = new DataInputStream(socket.getInputStream());
            dataOutputStream.writeBytes(encryptedRequest);
            String response = dataInputStream.readLine().substring(10);
            // Same unwrapping as in sendAddSocket: drop 10 leading and 11 trailing characters,
            // then the 9- and 10-character encrypt tags when they are present.
            response = response.substring(0,response.length()-11);
            // AES DECRYPTION
            if (response.contains("<encrypt>")) {
                response = response.substring(9);
                String theBinaryBuffer = response.substring(0,response.length()-10);
                byte[] iv2 = new byte[16];
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv2));
                byte[] decrypted2 = cipher
                        .doFinal(BytesCodec.decode(theBinaryBuffer));
                requestResponse = new String(decrypted2);
            }
            // The reply is logged through withoutCredentials; a reply without an <auth> block is
            // logged whole.
            Logger.debug("The response is"+withoutCredentials(requestResponse));

            // Check the validity of the response.
            // ---
            if (requestResponse.contains("<result>ok</result>")) {
                // The shared unsaved-changes flag follows the server verdict, and the returned
                // code drives SaveExistingContactTask.
                ContactInfo.noUnsavedChanges = true;
                code = 0; // success
            }
            else {
                ContactInfo.noUnsavedChanges = false;
                code = 1;
            }
        }
        catch (UnknownHostException e) {
            ContactInfo.noUnsavedChanges = false;
            code = 1;
        }
        catch (Exception e) {
            ContactInfo.noUnsavedChanges = false;
            code = 1;
        }
        finally
        {
            // Close failures, including those from streams never opened, are swallowed so the code
            // set above is returned.
            try
            {
                socket.close();
                dataInputStream.close();
                dataOutputStream.close();
            }
            catch (Throwable ignored)
            {

            }
        }
        return code;
    }

    /**
     * Queues a PhonebookUpdate messaging request with the contact id as a query parameter and the
     * encoded fields as POST parameters, then returns 3 at once. UpdateContactListener or the
     * error listener below reports the result later on the UI thread.
     */
    public final int sendUpdateRequest(FragmentsAvailable fragmentsAvailable, Bundle argList, boolean reload) {
        HashMap<String, String> getParams = new HashMap<>();
        getParams.put("id", ContactInfo.selectedContact.id);

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("firstname", firstName);
        postParams.put("lastname", lastName);
        postParams.put("firstname_p", firstNamePronunciation);
        postParams.put("lastname_p", lastNamePronunciation);
        postParams.put("othername", otherName);
        postParams.put("phone_number", phoneNumber);
        postParams.put("mobile_number", mobileNumber);
        postParams.put("other_number", otherNumber);
        postParams.put("sms_number", smsNumber);
        postParams.put("fax", fax);
        postParams.put("email", email);
        postParams.put("location", location);
        postParams.put("nametitle", nameTitle);
        postParams.put("jobTitle", jobTitle);
        postParams.put("company", company);
        postParams.put("department", department);


        MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.PhonebookUpdate;
        MessagingRequest.ResponseListener responseListener = new UpdateContactListener(action, fragmentsAvailable, argList, reload);
        // On a network error the base listener runs first; then, if the fragment is still
        // attached, the form is marked unsaved and the update failure dialog is shown on the UI
        // thread.
        MessagingRequest.ErrorListener errorListener = new MessagingRequest.ErrorListener(getActivity(), action) {
            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                NetworkResponse resp = error.networkResponse;
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ContactInfo.noUnsavedChanges = false;
                        showMessageDialog(getString(R.string.message_update_contact_not_success));
                    }
                });
            }
        };
        MessagingRequest messagingRequest = new MessagingRequest(Messaging.getInstance().getRequestManager(), action, postParams,
                getParams, responseListener, errorListener);
        Messaging.getInstance().getRequestManager().add(messagingRequest);
        return 3;
    }

    /**
     * Carries the navigation target of a messaging update from sendUpdateRequest through to
     * onUpdateSuccess.
     */
    public class UpdateContactListener extends MessagingRequest.ResponseListener {

        public FragmentsAvailable fragmentsAvailable;
        public Bundle argList;
        public boolean reload;

        public UpdateContactListener(MessagingRequest.MessagingAction action, FragmentsAvailable fragmentsAvailable, Bundle argList, boolean reload) {
            super(action);
            this.fragmentsAvailable = fragmentsAvailable;
            this.argList = argList;
            this.reload = reload;
        }

        @Override
        public void onResponse(final JSONObject response) {
            super.onResponse(response);
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (response.getBoolean("success")) {
                            ContactInfo.noUnsavedChanges = true;
                            // An empty id tells onUpdateSuccess to keep the selected contact's
                            // current id.
                            onUpdateSuccess("", fragmentsAvailable, argList, reload);
                        }
                        else {
                            ContactInfo.noUnsavedChanges = false;
                            showMessageDialog(getString(R.string.message_update_contact_not_success));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ContactInfo.noUnsavedChanges = false;
                        showMessageDialog(getString(R.string.message_update_contact_not_success));
                    }
                }
            });
        }
    }

    /**
     * Replaces ContactInfo.selectedContact with a fresh ContactInfo built from the encoded fields,
     * updates it locally and reports whether that local update worked. The id stays the selected
     * contact's unless a non-empty newId arrives, for example 57 from a socket reply. It then
     * clears the editor mode, marks the edit saved and the list changed, and leaves the editor by
     * popping the back stack in RootMainActivity or finishing any other host.
     */
    public final void onUpdateSuccess(String newId, FragmentsAvailable fragmentsAvailable, Bundle argList, boolean reload) {
        //Update the local contact information to display on the screen.
        ContactInfo p = new ContactInfo(context);
        // Built with the context field set by readAndValidateFields, which SaveExistingContactTask
        // runs before any update is sent.
        p.id = ContactInfo.selectedContact.id;
        if (newId != null && !newId.equals("")) {
            p.id = newId;
        }
        p.setFirstName(ContactEditorFragment.this.firstName);
        p.setLastName(ContactEditorFragment.this.lastName);
        p.otherName = ContactEditorFragment.this.otherName;
        p.department = ContactEditorFragment.this.department;
        p.company = ContactEditorFragment.this.company;
        p.nameTitle = ContactEditorFragment.this.nameTitle;
        p.jobTitle = ContactEditorFragment.this.jobTitle;
        p.phoneNumber = ContactEditorFragment.this.phoneNumber;
        p.mobileNumber = ContactEditorFragment.this.mobileNumber;
        p.smsNumber = ContactEditorFragment.this.smsNumber;
        p.otherNumber = ContactEditorFragment.this.otherNumber;
        p.fax = ContactEditorFragment.this.fax;
        p.email = ContactEditorFragment.this.email;
        p.location = ContactEditorFragment.this.location;
        p.owner = Profile.getUsername(getActivity());
        p.recordType = "User";
        p.firstNamePronunciation = firstNamePronunciation;
        p.lastNamePronunciation = lastNamePronunciation;

        ContactInfo.selectedContact = p;

        // The dialog reports the local update; the server has already accepted the change when
        // this runs.
        if (p.update())
            showMessageDialog(getString(R.string.message_update_contact_success));
        else
            showMessageDialog(getString(R.string.message_update_contact_not_success));
        // With the mode cleared, saveContact starts no task until the editor mode is set again.
        ContactInfo.editMode = ""; //Reset the editor mode.
        if (getActivity() instanceof RootMainActivity) {
            ((RootMainActivity) getActivity()).isSavingChanges = true;
            ((RootMainActivity) getActivity()).discardedChanges = true;
        }
        ContactInfo.noUnsavedChanges = true;
        AppState.contactsChanged = true;

        AppState.shouldReload = true;

        // Without a target, the host is also asked to check the phonebook again before the pop.
        if (fragmentsAvailable == null) {
            AppState.contactsChanged = true;
            ContactInfo.selectedContact = p;

            if (getActivity() instanceof RootMainActivity) {
                ((RootMainActivity) getActivity()).shouldCheckPhonebook = true;
                getParentFragmentManager().popBackStack();
            }
            else {
                getActivity().finish();
            }
        }
        else {
            ContactInfo.noUnsavedChanges = true;
            if (getActivity() instanceof RootMainActivity) {
                ((RootMainActivity) getActivity()).isSavingChanges = true;
                ((RootMainActivity) getActivity()).discardedChanges = true;
                getParentFragmentManager().popBackStack();
            }
            else {
                getActivity().finish();
            }
        }
    }

    /**
     * This method processes the values entered into the text box, places them into the String objects and validates the
     * entries.
     * @return true if all entries are valid
     */
    public boolean readAndValidateFields() {
        boolean isValid = true;
        // Must run on the UI thread because it may show a dialog; it also sets context for
        // onUpdateSuccess.
        context = getActivity();
        EditText firstNameField = (EditText)rootView.findViewById(R.id.firstNameField);
        EditText lastNameField = (EditText)rootView.findViewById(R.id.lastNameField);
        EditText otherNameField = (EditText)rootView.findViewById(R.id.otherNameField);
        EditText phoneNumberField = (EditText)rootView.findViewById(R.id.phoneNumberField);
        EditText mobileNumberField = (EditText)rootView.findViewById(R.id.mobileNumberField);
        EditText otherNumberField = (EditText)rootView.findViewById(R.id.otherNumberField);
        EditText smsNumberField = (EditText)rootView.findViewById(R.id.smsNumberField);
        EditText faxField = (EditText)rootView.findViewById(R.id.faxField);

        EditText nameTitleField = (EditText) rootView.findViewById(R.id.nameTitleField);
        EditText departmentField = (EditText) rootView.findViewById(R.id.departmentField);
        EditText jobTitleField = (EditText) rootView.findViewById(R.id.jobTitleField);
        EditText companyField = (EditText) rootView.findViewById(R.id.companyField);

        EditText emailField = (EditText) rootView.findViewById(R.id.emailField);
        EditText locationField = (EditText)rootView.findViewById(R.id.locationField);
        EditText firstNamePronunciationField = (EditText) rootView.findViewById(R.id.firstNamePronunciationField);
        EditText lastNamePronunciationField = (EditText) rootView.findViewById(R.id.lastNamePronunciationField);
        
        //Store the data as fields in the object.
        this.firstName = TextUtils.htmlEncode(firstNameField.getText().toString());
        // Reads and encodes the values the same way as sendAddSocket, with fax HTML-encoded here
        // as well.
        this.lastName = TextUtils.htmlEncode(lastNameField.getText().toString());

        this.firstNamePronunciation = TextUtils.htmlEncode(firstNamePronunciationField.getText().toString());
        this.lastNamePronunciation = TextUtils.htmlEncode(lastNamePronunciationField.getText().toString());
        
        this.otherName = TextUtils.htmlEncode(otherNameField.getText().toString());
        this.phoneNumber = TextUtils.htmlEncode(phoneNumberField.getText().toString());
        this.mobileNumber = TextUtils.htmlEncode(mobileNumberField.getText().toString());
        
        this.otherNumber = TextUtils.htmlEncode(otherNumberField.getText().toString());
        // Same SMS rule as the add path: the +(code)number value exists only when a country code
        // was entered.
        this.smsNumber = countryCodeField.getText().toString().isEmpty()? "": TextUtils.htmlEncode(
                "+("+countryCodeField.getText().toString()+")"+smsNumberField.getText().toString());
        this.countryCodeDigits = TextUtils.htmlEncode(countryCodeField.getText().toString());
        this.smsNumberRaw = TextUtils.htmlEncode(smsNumberField.getText().toString());
        this.fax = TextUtils.htmlEncode(faxField.getText().toString());
        this.email = TextUtils.htmlEncode(emailField.getText().toString());
        this.location = TextUtils.htmlEncode(locationField.getText().toString());
        this.nameTitle = TextUtils.htmlEncode(nameTitleField.getText().toString());
        this.jobTitle = TextUtils.htmlEncode(jobTitleField.getText().toString());
        this.company = TextUtils.htmlEncode(companyField.getText().toString());
        this.department = TextUtils.htmlEncode(departmentField.getText().toString());

        // Validate the entries.
        // ---
        String fieldErrors = "";
        // NO name fields are required but at least one must be supplied else display an error message.
        if (firstName.length() < 1 && lastName.length() < 1 && otherName.length() < 1)
        {
            fieldErrors = getString(R.string.message_contact_no_name);
        }

        // At least one of the phone, mobile and other numbers must be supplied.
        if (phoneNumber.length() < 1 && mobileNumber.length() < 1 && otherNumberField.length() < 1)
        {
            fieldErrors = fieldErrors + getString(R.string.message_contact_no_number);
        }
        // Do some other validation. If any of the validation fails, present the invalid fields error message.
        if (phoneNumber.length() > 0? !isValidPhoneNumber(phoneNumber):false)
        {
            // Same else-if chain as sendAddSocket, except fax is checked for digits only, so at
            // most one invalid-number message is added.
            fieldErrors = fieldErrors + getString(R.string.message_number_invalid);
        }
        else if (mobileNumber.length() > 0? !isValidPhoneNumber(mobileNumber):false)
        {
            fieldErrors = fieldErrors + getString(R.string.message_number_invalid);
        }
        else if (otherNumber.length() > 0? !isValidPhoneNumber(otherNumber):false)
        {
            fieldErrors = fieldErrors + getString(R.string.message_number_invalid);
        }
        else if (this.countryCodeDigits.length() > 0? !isDigitsOnly(this.countryCodeDigits):false)
        {
            fieldErrors = fieldErrors + getString(R.string.message_number_invalid);
        }
        else if (this.smsNumberRaw.length()>0? !isDigitsOnly(this.smsNumberRaw) : false)
        {
            fieldErrors = fieldErrors + getString(R.string.message_number_invalid);
        }
        //If the fax is not blank and it's not a number...
        else if (fax.length()>0? !isDigitsOnly(fax):false)
        {
            fieldErrors = fieldErrors + getString(R.string.message_number_invalid);
        }

        //If the email field is not blank and it's email address fails validation:
        if (email.length() > 0? !isValidEmail(email) : false){
            fieldErrors = fieldErrors + getString(R.string.message_email_address_invalid);
        }

        // If the fieldErrors string is longer than 1 character (i.e. it contains an error message) show an information menu and return false. Otherwise return true.
        if (fieldErrors.length() > 1) {

            // The header is added here and the dialog shown directly, instead of handing the text
            // back to the caller.
            fieldErrors = getString(R.string.message_contact_error_header) + fieldErrors;
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            isValid = false;
            alertDialog.setCancelable(false);
            alertDialog.setMessage(fieldErrors);
            // Defined actions:
            alertDialog.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        // True only when no rule added a message.
        return isValid;
    }

    /**
     * Shows a yes/no confirmation when the selected contact reports itself deletable and runs
     * DeleteContactTask for yes; otherwise shows an OK-only notice and deletes nothing.
     */
    public void confirmDelete() {
        context = getActivity();
        deleteRequested = false;
        if (ContactInfo.selectedContact.isDeletable()) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage(getString(R.string.message_delete_contact));
            // Defined actions:
            alertDialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    DeleteContactTask task = new DeleteContactTask();
                    // The thread pool executor lets the delete run alongside other AsyncTasks
                    // instead of waiting behind them on the serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                }
            });
            alertDialog.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
                public boolean deleteRequested;

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteRequested = false;
                }
            });
            alertDialog.show();
        }
        else {
            deleteRequested = false;
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setCancelable(false);
            alertDialog.setMessage(getString(R.string.message_cannot_delete_contact));
            // Defined actions:
            alertDialog.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteRequested = false;
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Saves the contact as a new or an existing one, depending on the editor mode.
     */
    public void saveContact() {
        // Starts the add task in new mode and the update task in edit mode, with no navigation
        // target, so success returns to the previous screen; an empty mode, as left by
        // onUpdateSuccess, starts nothing.
        String editMode = ContactInfo.editMode;
        if (editMode == "new") {
            SaveNewContactTask task = new SaveNewContactTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            return;
        }
        if (editMode == "edit") {
            SaveExistingContactTask task = new SaveExistingContactTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
    }

    /**
     * Starts saving the contact as a new or an existing one.
     */
    public void startSaveTask(FragmentsAvailable fragmentsAvailable, Bundle argList, boolean reload) {
        // Unlike saveContact, this matches new case-insensitively and treats every other mode,
        // empty included, as an update, handing the navigation target and arguments to the task.
        if ("new".equalsIgnoreCase(ContactInfo.editMode)) {
            //Create the AsyncTask And Execute
            SaveNewContactTask task = new SaveNewContactTask();
            task.fragment = fragmentsAvailable;
            task.argList = argList;
            task.reload = reload;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
        else {
            //Create the AsyncTask And Execute
            SaveExistingContactTask task = new SaveExistingContactTask();
            task.fragment = fragmentsAvailable;
            task.argList = argList;
            task.reload = reload;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
    }

    /**
     * Removes the dirty-marking listeners set in onCreateView from the fields looked up here, so
     * focus moves while a save runs do not re-enable the save button.
     */
    public void clearFocusListeners() {
        EditText lastNameField = (EditText) rootView.findViewById(R.id.lastNameField);
        lastNameField.setOnFocusChangeListener(null);

        EditText otherNameField = (EditText) rootView.findViewById(R.id.otherNameField);
        otherNameField.setOnFocusChangeListener(null);

        EditText phoneNumberField = (EditText) rootView.findViewById(R.id.phoneNumberField);
        phoneNumberField.setOnFocusChangeListener(null);

        EditText mobileNumberField = (EditText) rootView.findViewById(R.id.mobileNumberField);
        mobileNumberField.setOnFocusChangeListener(null);

        EditText otherNumberField = (EditText) rootView.findViewById(R.id.otherNumberField);
        otherNumberField.setOnFocusChangeListener(null);

        EditText smsNumberField = (EditText) rootView.findViewById(R.id.smsNumberField);
        smsNumberField.setOnFocusChangeListener(null);

        EditText faxField = (EditText) rootView.findViewById(R.id.faxField);
        faxField.setOnFocusChangeListener(null);

        EditText emailField = (EditText) rootView.findViewById(R.id.emailField);
        emailField.setOnFocusChangeListener(null);

        EditText locationField = (EditText) rootView.findViewById(R.id.locationField);
        locationField.setOnFocusChangeListener(null);

        EditText nameTitleField = (EditText) rootView.findViewById(R.id.nameTitleField);
        nameTitleField.setOnFocusChangeListener(null);

        EditText companyField = (EditText) rootView.findViewById(R.id.companyField);
        companyField.setOnFocusChangeListener(null);

        EditText departmentField = (EditText) rootView.findViewById(R.id.departmentField);
        departmentField.setOnFocusChangeListener(null);

        EditText jobTitleField = (EditText) rootView.findViewById(R.id.jobTitleField);
        jobTitleField.setOnFocusChangeListener(null);

        EditText firstNamePronunciationField = (EditText) rootView.findViewById(R.id.firstNamePronunciationField);
        firstNamePronunciationField.setOnFocusChangeListener(null);

        EditText lastNamePronunciationField = (EditText) rootView.findViewById(R.id.lastNamePronunciationField);
        lastNamePronunciationField.setOnFocusChangeListener(null);
    }

    /**
     * Handles the reply to a messaging delete queued by deleteContactOnServer.
     */
    public class DeleteContactListener extends MessagingRequest.ResponseListener {

        public DeleteContactListener(MessagingRequest.MessagingAction action) {
            super(action);
        }

        @Override
        public void onResponse(final JSONObject response) {
            super.onResponse(response);
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("Response: " + response.toString());
                    try {
                        if (response.getBoolean("success")) {
                            // saveSucceeded is set and then tested in the same step; the local
                            // copy is removed, and onDeleteSuccess runs, only if
                            // ContactInfo.delete also succeeds.
                            saveSucceeded = true;
                            if (saveSucceeded && ContactInfo.selectedContact.delete()) {
                                onDeleteSuccess();
                            }
                        }
                        else {
                            showMessageDialog(getString(R.string.message_delete_contact_not_success));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showMessageDialog(getString(R.string.message_delete_contact_not_success));
                    }
                    // Reset on every path, including failure and a bad reply, so the next delete
                    // starts from false.
                    saveSucceeded = false;
                }
            });
        }
    }

    /**
     * Clears the selection and flags the list as changed; the delete-success dialog it shows is
     * what leaves the editor, through the text match in showMessageDialog.
     */
    public final void onDeleteSuccess() {
        ContactInfo.selectedContact = null;
        AppState.contactsChanged = true;
        if (getActivity() instanceof RootMainActivity)
            ((RootMainActivity)getActivity()).shouldCheckPhonebook = true;
        showMessageDialog(getString(R.string.message_delete_contact_success));
    }

    /**
     * Pops the back stack without touching any of the shared flags.
     */
    public void returnToContacts() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * For messaging servers this only queues the delete and returns, leaving saveSucceeded for
     * DeleteContactListener; otherwise it sends an encrypted removeContact request over the socket
     * and sets saveSucceeded from the reply.
     */
    public void sendDeleteSocket() {
        if (AppSettings.isServerFourPointZero(getActivity())) {
            deleteContactOnServer();
            return;
        }
        Socket socket = null;
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
        try {
            // Only the HTML-encoded id of the selected contact is sent in the data block.
            String message = "<request><auth><user>" + Profile.getUsername(getActivity()) + "</user><password>" + Profile.getPassword
                    (getActivity()) + "</password></auth><action><name>removeContact</name><data><id>" +
                    TextUtils.htmlEncode(ContactInfo.selectedContact.id) + "</id></data></action></request>";

            // Logged with the credentials stripped by withoutCredentials.
            Logger.debug("What I'm sending:"+withoutCredentials(message));
            // ADVANCED ENCRYPTION STANDARD
            byte[] phrase1 =  "REPLACE_WITH_KEY".getBytes("UTF-8");
            // Same key derivation and cipher settings as the add and update paths.
            byte[] key = new byte[16];
            System.arraycopy(phrase1, 0, key, 0, Math.min(phrase1
                    .length, 16));
            byte[] stringData = message.getBytes("UTF-8");
            SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            byte[] encrypted = cipher.doFinal(stringData);
            String encryptedRequest = "<request><encrypt>" + BytesCodec.encode(encrypted) + "</encrypt></request>";
            String serverInfo = Profile.getServerAddress(getActivity());
            socket = new Socket(serverInfo.trim(), Integer.parseInt("13134"));
            dataOutputStream = new DataOutputStream(socket.getOutputStream());
            dataInputStream = new DataInputStream(socket.getInputStream());
            dataOutputStream.writeBytes(encryptedRequest);
            //remove the protocol header
            String response = dataInputStream.readLine().substring(10);
            // Same unwrapping as the other socket paths: 10 leading and 11 trailing characters,
            // then the encrypt tags when present.
            response = response.substring(0,response.length()-11);
            // AES DECRYPTION
            if (response.contains("<encrypt>")) {
                response = response.substring(9);
                String theBinaryBuffer = response.substring(0,response.length()-10);
                byte[] iv2 = new byte[16];
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv2));
                byte[] decrypted2 = cipher
                        .doFinal(BytesCodec.decode(theBinaryBuffer));
                message = new String(decrypted2);
            }
            Logger.debug("The response is:"+withoutCredentials(message));

            // DeleteContactTask.onPostExecute reads this flag on the UI thread after the
            // background step ends.
            if (message.contains("<result>ok</result>")) {
                saveSucceeded = true;
            }
            else {
                saveSucceeded = false;
            }
        }
        catch (UnknownHostException e) {
            saveSucceeded = false;
        }
        catch (Exception e) {
            saveSucceeded = false;
        }
        finally
        {
            try
            {
                // Close failures are swallowed; saveSucceeded already holds the outcome.
                socket.close();
                dataInputStream.close();
                dataOutputStream.close();
            }
            catch (Throwable ignored)
            {

            }
        }
    }

    /**
     * Queues a PhonebookDelete request with no POST body and the id map in the same argument
     * position that sendUpdateRequest uses for its query parameters; DeleteContactListener and the
     * error listener below report the result.
     */
    public final void deleteContactOnServer() {
        HashMap<String,String> params = new HashMap<>();
        params.put("id", ContactInfo.selectedContact.id);

        MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.PhonebookDelete;
        MessagingRequest.ResponseListener responseListener = new DeleteContactListener(action);
        MessagingRequest.ErrorListener errorListener = new MessagingRequest.ErrorListener(getActivity(), action) {
            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                NetworkResponse resp = error.networkResponse;
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network error shows the failure dialog and leaves saveSucceeded false
                        // for the next delete.
                        showMessageDialog(getString(R.string.message_delete_contact_not_success));
                        saveSucceeded = false;
                    }
                });
            }
        };
        MessagingRequest messagingRequest = new MessagingRequest(Messaging.getInstance().getRequestManager(), action, null,
                params, responseListener, errorListener);
        Messaging.getInstance().getRequestManager().add(messagingRequest);
    }

    // Drops the <auth> block so that the user name and password are not written to the log.
    private static String withoutCredentials(String xml) {
        // Everything up to and including the first </auth> is dropped, so
        // <request><auth>...</auth><action>... becomes <action>...; text without </auth>, such as
        // a decrypted reply, is returned whole.
        int end = xml.indexOf("</auth>");
        return end < 0 ? xml : xml.substring(end + "</auth>".length());
    }
}
