/*
 * Drives a forgot-password screen. initViews binds the layout's views and routes clicks to a
 * shared view model. It also observes the view model's LiveData, so loading, success, field
 * errors, the message and the resend countdown flow back into the views. Each text field's watcher
 * clears that field's error and recomputes whether OK is enabled. Subclasses supply the status bar
 * color and may swap the layout, which must still contain every ID initViews looks up.
 */
package org.linphone.setup;

import android.app.Application;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.google.android.material.textfield.TextInputLayout;

import welsanor.com.root.R;

import kotlin.LazyKt;

import unnamed.AppSettings;
import unnamed.EdgeToEdgeHelper;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.text.StringsKt;
import kotlin.Unit;

/**
 * Activity that enables the user to reset their account password by:
 * - Entering their server address
 * - Entering their user ID
 * - Entering their registered email address
 * <p>
 * Uses TextWatchers for input validation.
 */
public abstract class RootForgotPasswordActivity extends FrsipBaseActivity {
    /**
     * Built on the first getViewModel call, since construction needs getApplication(). Every
     * observer and click handler then reads this same instance.
     */
    public final Lazy viewModelLazy = LazyKt.lazy(() -> createViewModel(this));
    public ImageButton backButton;
    public ImageButton cancelButton;
    public Button okButton;
    public TextInputLayout serverLayout;
    public TextInputLayout userIdLayout;
    public TextInputLayout emailLayout;
    public TextView successMessage;
    public TextView resendView;
    public ConstraintLayout successView;
    public ConstraintLayout loadingView;
    public TextView loadingText;

    /**
     * A return of 0 leaves the status bar color unchanged.
     */
    public abstract int getStatusBarColor();

    /**
     * Must run after setContentView, since each findViewById expects the inflated layout's views.
     */
    private void initViews() {
        int lv = getStatusBarColor();
        if (lv != 0) {
            unnamed.AppSettings.setStatusBarColor(this, lv);
        }

        okButton = findViewById(R.id.btnOk);
        serverLayout = findViewById(R.id.til_server);
        userIdLayout = findViewById(R.id.til_user_id);
        emailLayout = findViewById(R.id.til_email);
        backButton = findViewById(R.id.btnBack);
        cancelButton = findViewById(R.id.btnCancel);
        successMessage = findViewById(R.id.tv_successMessage);
        resendView = findViewById(R.id.tv_resend);
        successView = findViewById(R.id.success_view);
        loadingView = findViewById(R.id.loading_view);
        loadingText = findViewById(R.id.loading_text);
        okButton.setOnClickListener(this::submitForm);
        backButton.setOnClickListener(this::onBackClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        resendView.setOnClickListener(this::onResendClick);
        // Each method reference is wrapped in FunctionObserver, so every emitted value goes
        // straight to the matching show/update method while this activity's lifecycle is active.
        getViewModel().getLoadingState().observe(this, new FunctionObserver((Function1<Boolean, Unit>) this::showLoading));
        getViewModel().getSuccessState().observe(this, new FunctionObserver((Function1<Boolean, Unit>) this::showSuccessView));
        getViewModel().getServerError().observe(this, new FunctionObserver((Function1<String, Unit>) this::showServerError));
        getViewModel().getUsernameError().observe(this, new FunctionObserver((Function1<String, Unit>) this::showUserIdError));
        getViewModel().getEmailError().observe(this, new FunctionObserver((Function1<String, Unit>) this::showEmailError));
        getViewModel().getMessage().observe(this, new FunctionObserver((Function1<String, Unit>) this::showSuccessMessage));
        getViewModel().getCountdownSeconds().observe(this, new FunctionObserver((Function1<Long, Unit>) this::updateResendTimer));

        TextView serverTextView = serverLayout.getEditText();
        if (serverTextView != null) {
            // Clearing the error after each edit removes a stale validation message as soon as the
            // user types.
            serverTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    serverLayout.setError(null);
                    updateButtonState();
                }
            });
        }

        TextView userIdTextView = userIdLayout.getEditText();
        if (userIdTextView != null) {
            userIdTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    userIdLayout.setError(null);
                    updateButtonState();
                }
            });
        }

        TextView emailTextView = emailLayout.getEditText();
        if (emailTextView != null) {
            emailTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    emailLayout.setError(null);
                    updateButtonState();
                }
            });
        }

        // The watchers are already attached, so setting the prefilled server name also runs
        // updateButtonState.
        if (getIntent() != null && getIntent().hasExtra("serverName")) {
            String serverName = String.valueOf(getIntent().getStringExtra("serverName"));
            TextView serverNameEditText = serverLayout.getEditText();

            if (serverNameEditText != null) {
                serverNameEditText.setText(serverName);
            }
        }
    }

    /**
     * Sends the request only if validateInputs passes; field errors come back through the error
     * observers instead.
     */
    private void submitForm(View v) {
        RootForgotPasswordViewModel viewModel = getViewModel();
        EditText serverText = serverLayout.getEditText();
        viewModel.setServerHost(String.valueOf(serverText != null ? serverText.getText() : null));
        EditText userIdText = userIdLayout.getEditText();
        viewModel.setUsername(String.valueOf(userIdText != null ? userIdText.getText() : null));
        EditText emailText = emailLayout.getEditText();
        viewModel.setEmail(String.valueOf(emailText != null ? emailText.getText() : null));

        if (viewModel.validateInputs()) {
            viewModel.forgotPasswordRequest();
        }
    }

    private  Unit showSuccessMessage(String message) {
        successMessage.setText(message);
        return Unit.INSTANCE;
    }

    /**
     * Zero shows the resend label; any other value is formatted, e.g. 125000 shows 02:05.
     */
    private  Unit updateResendTimer(Long millis) {
        String resend;
        if (millis == 0) {
         resend = "resend";
        }else{
            resend = formatTime(millis);
        }
        resendView.setText(resend);
        return Unit.INSTANCE;
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onCancelClick(View view) {
        finish();
    }

    /**
     * Taps are ignored until the view model reports the timer finished, so the request cannot be
     * repeated during the countdown.
     */
    private void onResendClick(View view) {
        if (getViewModel().getTimerFinished()) {
            getViewModel().forgotPasswordRequest();
        }
    }



    /**
     * While loading, the success view is hidden so the two overlays don't stack. The text becomes
     * "Resending..." only when the timer has finished. Turning loading off only hides the loading
     * overlay; the success observer restores the success view.
     */
    private Unit showLoading(Boolean isLoading) {
        if (isLoading) {
            if (getViewModel().getTimerFinished()) {
                loadingText.setText("Resending...");
            }
            loadingView.setVisibility(View.VISIBLE);
            successView.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
        return Unit.INSTANCE;
    }

    private Unit showSuccessView(Boolean isSuccess) {
        successView.setVisibility(isSuccess ? View.VISIBLE : View.GONE);
        return Unit.INSTANCE;
    }

    private Unit showServerError(String error) {
        serverLayout.setError(error);
        return Unit.INSTANCE;
    }

    private Unit showUserIdError(String error) {
        userIdLayout.setError(error);
        return Unit.INSTANCE;
    }

    private Unit showEmailError(String error) {
        emailLayout.setError(error);
        return Unit.INSTANCE;
    }

    /**
     * Constructs the view model directly with the Application; only viewModelLazy calls it.
     */
    private static final RootForgotPasswordViewModel createViewModel(RootForgotPasswordActivity activity) {
        Application application = activity.getApplication();
        return new RootForgotPasswordViewModel(application);
    }

    /** Formats a duration in milliseconds as MM:SS. */
    public final String formatTime(long millis) {
        // Integer division truncates, e.g. 59999 ms gives 00:59; minutes are not wrapped, so
        // 3600000 ms gives 60:00.
        long totalSeconds = millis / 1000;
        long minutes = totalSeconds / 60;
        long remainingSeconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, remainingSeconds);
    }


    /**
     * A getLayoutResId of 0 falls back to the bundled layout, and the insets flag is set before
     * content is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdgeHelper.setApplyInsetPadding(true);

        int l = getLayoutResId();
        setContentView(l == 0 ? R.layout.activity_forgot_password : l);
        initViews();
    }

    public final RootForgotPasswordViewModel getViewModel() {
        return (RootForgotPasswordViewModel) viewModelLazy.getValue();
    }

    /**
     * Each check runs only if the previous field has text after trimming, and OK is enabled only
     * when all three do. For example, server "host" with user ID "  " leaves hasUserId false, so
     * email is never read. checkNotNull throws if a layout lacks an EditText.
     */
    public final void updateButtonState() {
        TextInputLayout serverTextInputLayout = serverLayout;
        EditText serverText = serverTextInputLayout.getEditText();
        Intrinsics.checkNotNull(serverText);
        boolean hasServer = StringsKt.trim(serverText.getText()).length() != 0;

        boolean hasUserId = false;
        if (hasServer) {
            TextInputLayout userTextInputLayout = userIdLayout;
            EditText userIdText = userTextInputLayout.getEditText();
            Intrinsics.checkNotNull(userIdText);
            hasUserId = StringsKt.trim(userIdText.getText()).length() != 0;
        }

        boolean hasEmail = false;
        if (hasUserId) {
            TextInputLayout emailTextInputLayout = emailLayout;
            EditText emailText = emailTextInputLayout.getEditText();
            Intrinsics.checkNotNull(emailText);
            hasEmail = StringsKt.trim(emailText.getText()).length() != 0;
        }

        okButton.setEnabled(hasServer && hasUserId && hasEmail);
    }
}
