/*
 * Screen for entering a new speed-dial contact: names, optional pronunciation and company details,
 * and phone, mobile, SMS and other numbers. The activity inflates the layout and binds every view.
 * It then wires a text watcher, click handlers and LiveData observers to a
 * CreateSpeedDialViewModel, whose LiveData afterwards drives the loading spinner, the first-name
 * and phone error texts, the two collapsible sections and the closing of the screen after a save.
 * Edits in the first name or any of the four number fields do three things: they clear shown
 * errors, they allow Done only when first name and phone are both filled, and they enable each
 * parking button only for a number the view model accepts. Tapping Done copies all twelve fields
 * into the view model, validates them and asks it to save.
 */
package com.welsanor.call.parking;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welsanor.call.R;
import com.google.android.material.textfield.TextInputLayout;

import unnamed.AppSettings;
import unnamed.Logger;
import kotlin.Lazy;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import kotlin.jvm.internal.Intrinsics;
import androidx.core.content.ContextCompat;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Acts as its own TextWatcher. The one instance is attached to five of the twelve inputs, so every
 * watched edit runs the same afterTextChanged pass, which reads all five of them.
 */
public final class CreateSpeedDialActivity extends AppCompatActivity implements TextWatcher {
    public Button mobileParkingIcon;
    public Button otherParkingIcon;
    public Button phoneParkingIcon;
    public Button smsParkingIcon;
    public TextInputLayout textInputLayoutFirstName;
    public TextInputLayout textInputLayoutOther;
    public TextView textViewDone;
    public Toolbar toolbar;
    /**
     * Filled by bindViews from the layout. The rest of the class expects them to be set, and most
     * reads re-check for null only to raise Kotlin's uninitialized-property error.
     */
    public TextInputLayout textInputLayoutFirstNamePronounce, textInputLayoutLastName, textInputLayoutLastNamePronounce, textInputLayoutOtherName,
            textInputLayoutCompanyName, textInputLayoutDepartment, textInputLayoutJobTitle, textInputLayoutMobile, textInputLayoutPhone, textInputLayoutSms;

    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The view model is created on first access, so the ViewModelProvider lookup happens once the
     * activity exists. Every later getViewModel call returns that same instance.
     */
    public final Lazy viewModelLazy = kotlin.LazyKt.lazy(() -> createViewModel(this));

    public final CreateSpeedDialViewModel getViewModel() {
        return (CreateSpeedDialViewModel) viewModelLazy.getValue();
    }

    /**
     * The view model is obtained from a ViewModelProvider scoped to the activity. A recreated
     * activity therefore gets the same one, and any entered state held there is kept.
     */
    public static final CreateSpeedDialViewModel createViewModel(CreateSpeedDialActivity activity) {
        return new ViewModelProvider(activity).get(CreateSpeedDialViewModel.class);
    }

    /**
     * Tappable header rows for the personal and company sections. A click flips a view-model flag
     * instead of changing visibility directly.
     */
    public LinearLayout personalAdvance;

    public LinearLayout companyAdvance;

    /**
     * Rotated to 180 degrees while its section is expanded and back to 0 when collapsed.
     */
    public ImageView personalAdvanceArrow;

    public ImageView companyAdvanceArrow;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_create_speed_dial);
        // Views must be bound first, because bindViews registers observers that dereference them.
        // LiveData delivers its current values once the activity is started, so sections and
        // errors follow the view model's present state, including after recreation.
        bindViews();
        setupToolbar();
    }

    /**
     * Looks up the toolbar on its own rather than relying on bindViews. It installs the toolbar as
     * the support action bar with an up arrow and the create-speed-dial title, then paints the
     * background from the primary color resource.
     */
    public final void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar = toolbar;
        View view = null;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null. The up button and title are then skipped, but the
        // background below is still set.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.create_new_speed_dial));
        }
        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        } else {
            view = toolbar2;
        }
        view.setBackground(ContextCompat.getDrawable(this, R.color.colorPrimary));
    }

    /**
     * All findViewById calls come first, because the listeners, observers and visibility settings
     * later in this method dereference those fields.
     */
    public final void bindViews() {
        textInputLayoutFirstName = (TextInputLayout) findViewById(R.id.til_first_name);
        textInputLayoutLastName = (TextInputLayout) findViewById(R.id.til_last_name);
        textInputLayoutFirstNamePronounce = (TextInputLayout) findViewById(R.id.til_first_name_p);
        textInputLayoutLastNamePronounce = (TextInputLayout) findViewById(R.id.til_last_name_p);
        textInputLayoutOtherName = (TextInputLayout) findViewById(R.id.til_other_name);
        textInputLayoutCompanyName = (TextInputLayout) findViewById(R.id.til_company_name);
        textInputLayoutDepartment = (TextInputLayout) findViewById(R.id.til_department);
        textInputLayoutJobTitle = (TextInputLayout) findViewById(R.id.til_job_title);
        textInputLayoutPhone = (TextInputLayout) findViewById(R.id.til_phone);
        textInputLayoutMobile = (TextInputLayout) findViewById(R.id.til_mobile);
        textInputLayoutSms = (TextInputLayout) findViewById(R.id.til_sms);
        textInputLayoutOther = (TextInputLayout) findViewById(R.id.til_other);

        phoneParkingIcon = (Button) findViewById(R.id.phone_parking_icon);
        smsParkingIcon = (Button) findViewById(R.id.sms_parking_icon);
        mobileParkingIcon = (Button) findViewById(R.id.mobile_parking_icon);
        otherParkingIcon = (Button) findViewById(R.id.other_parking_icon);
        personalAdvance = (LinearLayout) findViewById(R.id.personal_advance);
        companyAdvance = (LinearLayout) findViewById(R.id.company_advance);
        personalAdvanceArrow = (ImageView) findViewById(R.id.personal_advance_arrow);
        companyAdvanceArrow = (ImageView) findViewById(R.id.company_advance_arrow);

        textViewDone = (TextView) findViewById(R.id.tv_done);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Only the first name and the four number inputs get the watcher. The other seven fields
        // can change without re-running afterTextChanged, which reads none of them. If getEditText
        // returns null for a field, that field simply gets no watcher.
        TextInputLayout textInputLayout = textInputLayoutFirstName;
        TextInputLayout textInputLayout2 = null;
        if (textInputLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutFirstName");
            textInputLayout = null;
        }
        EditText editText = textInputLayout.getEditText();
        if (editText != null) {
            editText.addTextChangedListener(this);
        }
        TextInputLayout textInputLayout3 = textInputLayoutPhone;
        if (textInputLayout3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutPhone");
            textInputLayout3 = null;
        }
        EditText editText2 = textInputLayout3.getEditText();
        if (editText2 != null) {
            editText2.addTextChangedListener(this);
        }
        TextInputLayout textInputLayout4 = textInputLayoutMobile;
        if (textInputLayout4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutMobile");
            textInputLayout4 = null;
        }
        EditText editText3 = textInputLayout4.getEditText();
        if (editText3 != null) {
            editText3.addTextChangedListener(this);
        }
        TextInputLayout textInputLayout5 = textInputLayoutSms;
        if (textInputLayout5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutSms");
            textInputLayout5 = null;
        }
        EditText editText4 = textInputLayout5.getEditText();
        if (editText4 != null) {
            editText4.addTextChangedListener(this);
        }
        TextInputLayout textInputLayout6 = textInputLayoutOther;
        if (textInputLayout6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutOther");
        } else {
            textInputLayout2 = textInputLayout6;
        }
        EditText editText5 = textInputLayout2.getEditText();
        if (editText5 != null) {
            editText5.addTextChangedListener(this);
        }

        View textView = textViewDone;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textViewDone");
            textView = null;
        }
        // Done is a TextView acting as a button. Its click always reaches onDoneClicked, which
        // ignores it while save is disabled.
        textView.setOnClickListener(view -> {CreateSpeedDialActivity.onDoneClicked(CreateSpeedDialActivity.this, view);});

        // Each view-model LiveData is observed with this activity as lifecycle owner. It is
        // wrapped in FunctionObserver so a plain function receives each value, and observation
        // ends when the activity is destroyed.
        LiveData<Boolean> liveData = getViewModel().getLoading();
        Function1 function1 = (Function1<Boolean, Unit>) value -> setRefreshing(CreateSpeedDialActivity.this, value);
        liveData.observe(this, new FunctionObserver(function1));

        LiveData<String> liveData1 = getViewModel().getFirstNameError();
        Function1 function2 = ( Function1<String, Unit> ) message -> showFirstNameError(CreateSpeedDialActivity.this, message);
        liveData1.observe(this, new FunctionObserver(function2));

        LiveData<String> liveData2 = getViewModel().getPhoneError();
        Function1 function3 = (Function1<String, Unit>) message -> showPhoneError(CreateSpeedDialActivity.this, message);
        liveData2.observe(this, new FunctionObserver(function3));

        // contactSaved turning true is what ends this screen; see onContactSaved.
        LiveData<Boolean> liveData3 = getViewModel().getContactSaved();
        Function1 function4 = (Function1<Boolean, Unit>) value -> onContactSaved(CreateSpeedDialActivity.this, value);
        liveData3.observe(this, new FunctionObserver(function4));



        // Header clicks only flip view-model flags. The showing and hiding is done by the two
        // observers registered just below, so the expanded state lives in the view model.
        personalAdvance.setOnClickListener(view -> {CreateSpeedDialActivity.onPersonalAdvanceClicked(CreateSpeedDialActivity.this, view);});


        companyAdvance.setOnClickListener(view -> {CreateSpeedDialActivity.onCompanyAdvanceClicked(CreateSpeedDialActivity.this, view);});


        LiveData<Boolean> liveData4 = getViewModel().getPersonalAdvanceExpanded();
        Function1 function5 = (Function1<Boolean, Unit>) value -> toggleNamePronounceFields(CreateSpeedDialActivity.this, value);
        liveData4.observe(this, new FunctionObserver(function5));

        LiveData<Boolean> liveData5 = getViewModel().getCompanyAdvanceExpanded();
        Function1 function6 = (Function1<Boolean, Unit>) value -> toggleCompanyFields(CreateSpeedDialActivity.this, value);
        liveData5.observe(this, new FunctionObserver(function6));

        // The setting is read once here, so a change takes
        // effect only when the activity is created again.
        if (AppSettings.isCallParkingEnabled(this)) {
            // This sets visibility only. Whether each visible button can be pressed is decided per
            // number field in afterTextChanged.
            phoneParkingIcon.setVisibility(View.VISIBLE);
            mobileParkingIcon.setVisibility(View.VISIBLE);
            smsParkingIcon.setVisibility(View.VISIBLE);
            otherParkingIcon.setVisibility(View.VISIBLE);
        } else {
            phoneParkingIcon.setVisibility(View.GONE);
            mobileParkingIcon.setVisibility(View.GONE);
            smsParkingIcon.setVisibility(View.GONE);
            otherParkingIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors the view model's loading flag onto the pull-to-refresh spinner. It returns Unit so
     * it fits the Function1 wrapped by FunctionObserver.
     */
    public static final Unit setRefreshing(CreateSpeedDialActivity activity, Boolean it) {
        SwipeRefreshLayout swipeRefreshLayout = activity.swipeRefreshLayout;
        if (swipeRefreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefreshLayout");
            swipeRefreshLayout = null;
        }
        swipeRefreshLayout.setRefreshing(it);
        return Unit.INSTANCE;
    }

    /**
     * Every non-null message is applied. An empty message hides the field's current error text.
     */
    public static final Unit showFirstNameError(CreateSpeedDialActivity activity, String it) {
        // A null value from the LiveData fails here with an exception rather than reaching
        // setError.
        Intrinsics.checkNotNull(it);
        TextInputLayout textInputLayoutFirstName = activity.textInputLayoutFirstName;
        if (textInputLayoutFirstName == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutFirstName");
            textInputLayoutFirstName = null;
        }
        textInputLayoutFirstName.setError(it);
        return Unit.INSTANCE;
    }

    /**
     * Unlike showFirstNameError, a null message goes straight to setError, which clears the phone
     * field's error on TextInputLayout.
     */
    public static final Unit showPhoneError(CreateSpeedDialActivity activity, String  it) {
        TextInputLayout textInputLayoutPhone = activity.textInputLayoutPhone;
        if (textInputLayoutPhone == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutPhone");
            textInputLayoutPhone = null;
        }
        textInputLayoutPhone.setError(it);
        return Unit.INSTANCE;
    }

    /**
     * Only true acts; false leaves the screen open. A null Boolean would fail when unboxed in the
     * condition.
     */
    public static final Unit onContactSaved(CreateSpeedDialActivity activity, Boolean it) {
        if (it) {
            Intent intent = new Intent();
            intent.putExtra("Message", activity.getString(R.string.new_speed_dial_added));
            // Result code 2, with a "Message" extra holding the localized added-confirmation text,
            // is what the launching screen receives.
            activity.setResult(2, intent);
            // Leaving through the back dispatcher lets any registered back callbacks run first.
            // With none registered, the activity finishes and the result set above is delivered.
            activity.getOnBackPressedDispatcher().onBackPressed();
        }
        return Unit.INSTANCE;
    }

    /**
     * Reads the current flag and writes its negation. For example, false becomes true, which fires
     * toggleNamePronounceFields to show three fields. The flag must already hold a value, because
     * checkNotNull throws if it was never set.
     */
    public static final void onPersonalAdvanceClicked(CreateSpeedDialActivity activity,View view) {
        MutableLiveData<Boolean> expanded = activity.getViewModel().getPersonalAdvanceExpanded();
        Boolean value = activity.getViewModel().getPersonalAdvanceExpanded().getValue();
        Intrinsics.checkNotNull(value);
        expanded.setValue(!value);
    }

    /**
     * Same toggle as onPersonalAdvanceClicked, applied to the company flag and feeding
     * toggleCompanyFields.
     */
    public static final void onCompanyAdvanceClicked(CreateSpeedDialActivity activity,View view) {
        MutableLiveData<Boolean> expanded = activity.getViewModel().getCompanyAdvanceExpanded();
        Boolean value = activity.getViewModel().getCompanyAdvanceExpanded().getValue();
        Intrinsics.checkNotNull(value);
        expanded.setValue(!value);
    }

    /**
     * When expanded, shows first- and last-name pronunciation and other name, and turns the arrow
     * to 180 degrees. When collapsed, hides them with GONE so they take no space, and returns the
     * arrow to 0. Hidden fields keep their text and are still copied on Done.
     */
    public static final Unit toggleNamePronounceFields(CreateSpeedDialActivity activity, Boolean it) {
        if (it) {
            activity.textInputLayoutFirstNamePronounce.setVisibility(View.VISIBLE);
            activity.textInputLayoutLastNamePronounce.setVisibility(View.VISIBLE);
            activity.textInputLayoutOtherName.setVisibility(View.VISIBLE);
            activity.personalAdvanceArrow.animate().rotation(180.0f).start();
        } else {
            activity.textInputLayoutFirstNamePronounce.setVisibility(View.GONE);
            activity.textInputLayoutLastNamePronounce.setVisibility(View.GONE);
            activity.textInputLayoutOtherName.setVisibility(View.GONE);
            activity.personalAdvanceArrow.animate().rotation(0.0f).start();
        }
        return Unit.INSTANCE;
    }

    /**
     * Same pattern for company name, department and job title, using the company arrow.
     */
    public static final Unit toggleCompanyFields(CreateSpeedDialActivity activity, Boolean it) {
        if (it) {
            activity.textInputLayoutCompanyName.setVisibility(View.VISIBLE);
            activity.textInputLayoutDepartment.setVisibility(View.VISIBLE);
            activity.textInputLayoutJobTitle.setVisibility(View.VISIBLE);
            activity.companyAdvanceArrow.animate().rotation(180.0f).start();
        } else {
            activity.textInputLayoutCompanyName.setVisibility(View.GONE);
            activity.textInputLayoutDepartment.setVisibility(View.GONE);
            activity.textInputLayoutJobTitle.setVisibility(View.GONE);
            activity.companyAdvanceArrow.animate().rotation(0.0f).start();
        }
        return Unit.INSTANCE;
    }

    /**
     * Runs the save path in a fixed order. It checks the gate set by afterTextChanged, copies
     * every field into the view model, validates, and only then saves. Validation sees the copied
     * values, so the copy must come first.
     */
    public static final void onDoneClicked(CreateSpeedDialActivity activity, View view) {
        if (activity.getViewModel().isSaveEnabled()) {
            activity.copyFieldsToModel();
            // If validation fails the method just returns and nothing is saved. If it passes,
            // completion comes back later through the loading and contactSaved observers.
            if (activity.getViewModel().validateData()) {
                Logger.log("Data validation success Saving Contact");
                activity.getViewModel().saveContact();
            }
        }
    }

    /**
     * Copies each of the twelve inputs into its view-model setter, collapsed sections included.
     * String.valueOf turns the live Editable into a plain string, so later typing does not change
     * what the view model holds.
     */
    public final void copyFieldsToModel() {
        CreateSpeedDialViewModel viewModel = getViewModel();
        TextInputLayout textInputLayout = textInputLayoutFirstName;
        Editable editable = null;
        if (textInputLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutFirstName");
            textInputLayout = null;
        }
        EditText editText = textInputLayout.getEditText();
        viewModel.setFirstName(String.valueOf(editText != null ? editText.getText() : null));

        CreateSpeedDialViewModel viewModel2 = getViewModel();
        TextInputLayout textInputLayout2 = textInputLayoutLastName;
        if(textInputLayout2==null){
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutLastName");
            textInputLayout2=null;
        }
        EditText editText2 = textInputLayout2.getEditText();
        viewModel2.setLastName(String.valueOf(editText2!=null?editText2.getText():null));

        CreateSpeedDialViewModel viewModel3 = getViewModel();
        TextInputLayout textInputLayout3 = textInputLayoutFirstNamePronounce;
        if(textInputLayout3==null){
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutFirstNamePronounce");
            textInputLayout3=null;
        }
        EditText EditText3 = textInputLayout3.getEditText();
        viewModel3.setFirstNamePronounce(String.valueOf(EditText3!=null?EditText3.getText():null));

        CreateSpeedDialViewModel viewModel4 = getViewModel();
        TextInputLayout textInputLayout4 = textInputLayoutLastNamePronounce;
        if(textInputLayout4==null){
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutLastNamePronounce");
            textInputLayout4=null;
        }
        EditText EditText4 = textInputLayout4.getEditText();
        viewModel4.setLastNamePronounce(String.valueOf(EditText4!=null?EditText4.getText():null));

        CreateSpeedDialViewModel viewModel5 = getViewModel();
        TextInputLayout textInputLayout5 = textInputLayoutOtherName;
        if(textInputLayout5==null){
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutOtherName");
            textInputLayout5=null;
        }
        EditText EditText5 = textInputLayout5.getEditText();
        viewModel5.setOtherName(String.valueOf(EditText5!=null?EditText5.getText():null));

        CreateSpeedDialViewModel viewModel6 = getViewModel();
        TextInputLayout textInputLayout6 = textInputLayoutCompanyName;
        if(textInputLayout6==null){
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutCompanyName");
            textInputLayout6=null;
        }
        EditText EditText6 = textInputLayout6.getEditText();
        viewModel6.setCompanyName(String.valueOf(EditText6!=null?EditText6.getText():null));

        CreateSpeedDialViewModel viewModel7 = getViewModel();
        TextInputLayout textInputLayout7 = textInputLayoutDepartment;
        if(textInputLayout7==null){
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutDepartment");
            textInputLayout7=null;
        }
        EditText EditText7 = textInputLayout7.getEditText();
        viewModel7.setDepartment(String.valueOf(EditText7!=null?EditText7.getText():null));

        CreateSpeedDialViewModel viewModel8 = getViewModel();
        TextInputLayout textInputLayout8 = textInputLayoutJobTitle;
        if(textInputLayout8==null){
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutJobTitle");
            textInputLayout8=null;
        }
        EditText EditText8 = textInputLayout8.getEditText();
        viewModel8.setJobTitle(String.valueOf(EditText8!=null?EditText8.getText():null));

        CreateSpeedDialViewModel viewModel9 = getViewModel();
        TextInputLayout textInputLayout9 = textInputLayoutPhone;
        if(textInputLayout9==null){
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutPhone");
            textInputLayout9=null;
        }
        EditText EditText9 = textInputLayout9.getEditText();
        viewModel9.setPhone(String.valueOf(EditText9!=null?EditText9.getText():null));

        CreateSpeedDialViewModel viewModel10 = getViewModel();
        TextInputLayout textInputLayout10 = textInputLayoutMobile;
        if(textInputLayout10==null){
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutMobile");
            textInputLayout10=null;
        }
        EditText EditText10 = textInputLayout10.getEditText();
        viewModel10.setMobile(String.valueOf(EditText10!=null?EditText10.getText():null));

        CreateSpeedDialViewModel viewModel11 = getViewModel();
        TextInputLayout textInputLayout11 = textInputLayoutSms;
        if(textInputLayout11==null){
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutSms");
            textInputLayout11=null;
        }
        EditText EditText11 = textInputLayout11.getEditText();
        viewModel11.setSms(String.valueOf(EditText11!=null?EditText11.getText():null));

        CreateSpeedDialViewModel viewModel12 = getViewModel();
        TextInputLayout textInputLayout12 = textInputLayoutOther;
        if(textInputLayout12==null){
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutOther");
            textInputLayout12=null;
        }
        EditText EditText12 = textInputLayout12.getEditText();
        viewModel12.setOther(String.valueOf(EditText12!=null?EditText12.getText():editable));
    }

    /**
     * Runs after any edit in a watched field. From the current text it clears shown errors,
     * decides whether Done is allowed, and sets which parking buttons can be pressed.
     */
    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable editable) {
        String firstNameError = getViewModel().getFirstNameError().getValue();
        // Both errors are cleared whenever either one is non-empty. For example, an empty
        // first-name error with a non-empty phone error sets both to "". When neither is set
        // nothing is written, so the error observers are not fired on every keystroke.
        if (firstNameError == null || firstNameError.length() <= 0) {
            String phoneError = getViewModel().getPhoneError().getValue();
            if (phoneError != null && phoneError.length() > 0) {
                getViewModel().getFirstNameError().setValue("");
                getViewModel().getPhoneError().setValue("");
            }
        } else {
            getViewModel().getFirstNameError().setValue("");
            getViewModel().getPhoneError().setValue("");
        }
        TextInputLayout textInputLayout = textInputLayoutFirstName;
        TextInputLayout textInputLayout2 = null;
        if (textInputLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutFirstName");
            textInputLayout = null;
        }
        EditText editText = textInputLayout.getEditText();
        String firstName = String.valueOf(editText != null ? editText.getText() : null);
        TextInputLayout textInputLayout3 = textInputLayoutPhone;
        if (textInputLayout3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutPhone");
            textInputLayout3 = null;
        }
        EditText editText2 = textInputLayout3.getEditText();
        String phone = String.valueOf(editText2 != null ? editText2.getText() : null);
        // Done is allowed only when first name and phone are both non-empty. For example, a filled
        // first name with an empty phone leaves the text grey and save disabled. The color is the
        // only visual cue: the TextView stays clickable, and onDoneClicked checks the flag.
        if (firstName.length() == 0 || phone.length() == 0) {
            View view = textViewDone;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("textViewDone");
                view = null;
            }
            ((TextView)view).setTextColor(ContextCompat.getColor(this, R.color.text_grey));
            getViewModel().setSaveEnabled(false);
        } else {
            getViewModel().setSaveEnabled(true);
            View view2 = textViewDone;
            if (view2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("textViewDone");
                view2 = null;
            }
            ((TextView)view2).setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        View view3 = phoneParkingIcon;
        if (view3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("phoneParkingIcon");
            view3 = null;
        }
        // Each parking button is enabled from its own field through isValidNumber. Phone reuses
        // the string read above, and the other three read their fields here.
        view3.setEnabled(getViewModel().isValidNumber(phone));
        View view4 = mobileParkingIcon;
        if (view4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mobileParkingIcon");
            view4 = null;
        }
        CreateSpeedDialViewModel viewModel = getViewModel();
        TextInputLayout textInputLayout4 = textInputLayoutMobile;
        if (textInputLayout4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutMobile");
            textInputLayout4 = null;
        }
        EditText editText3 = textInputLayout4.getEditText();
        view4.setEnabled(viewModel.isValidNumber(String.valueOf(editText3 != null ? editText3.getText() : null)));
        View view5 = smsParkingIcon;
        if (view5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("smsParkingIcon");
            view5 = null;
        }
        CreateSpeedDialViewModel viewModel2 = getViewModel();
        TextInputLayout textInputLayout5 = textInputLayoutSms;
        if (textInputLayout5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutSms");
            textInputLayout5 = null;
        }
        EditText editText4 = textInputLayout5.getEditText();
        view5.setEnabled(viewModel2.isValidNumber(String.valueOf(editText4 != null ? editText4.getText() : null)));
        View view6 = otherParkingIcon;
        if (view6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("otherParkingIcon");
            view6 = null;
        }
        CreateSpeedDialViewModel viewModel3 = getViewModel();
        TextInputLayout textInputLayout6 = textInputLayoutOther;
        if (textInputLayout6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textInputLayoutOther");
        } else {
            textInputLayout2 = textInputLayout6;
        }
        EditText editText5 = textInputLayout2.getEditText();
        view6.setEnabled(viewModel3.isValidNumber(String.valueOf(editText5 != null ? editText5.getText() : null)));
    }

    /**
     * Left empty; all work happens in afterTextChanged, once the text has changed.
     */
    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    /**
     * Sends the toolbar up arrow through the back dispatcher, the same exit path used after a
     * save, and reports the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }
}
