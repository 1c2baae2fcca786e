/*
 * Runs the app's entry screen, which shows a splash and then either moves straight on for a user
 * who is already signed in or slides the splash up to reveal a sign-in form. The reference data
 * fetch started in onCreate drives the splash: its callbacks post connectionCheckRunnable or
 * noInternetRunnable, timed so the splash stays up at least two seconds after startTime. A sign-in
 * runs online through UserSessionManager.loginWithUpdate, whose callbacks count failures or call
 * openNextScreen. Offline, the typed password's SHA-512 hex is compared with the stored user's.
 * When started with EXTRA_CONNECT_BEFORE_CONSULTATION, the splash and account buttons are hidden
 * and the screen either returns a result or opens a consultation after EmergencyManager reports a
 * patient load.
 */
package fr.lanrero.lanrero.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.lanrero.lanrero.LanreRo;
import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.dialogs.AlertDialogFragment;
import fr.lanrero.lanrero.managers.EmergencyManager;
import fr.lanrero.lanrero.managers.ErrorCode;
import fr.lanrero.lanrero.managers.PatientForProSyncManager;
import fr.lanrero.lanrero.managers.ReferenceDataManager;
import fr.lanrero.lanrero.managers.UserSessionManager;
import fr.lanrero.lanrero.models.Patient;
import fr.lanrero.lanrero.models.Pro;
import fr.lanrero.lanrero.utils.AppPreferences;
import fr.lanrero.lanrero.utils.AppUtils;
import fr.lanrero.lanrero.utils.CountryCodes;
import fr.lanrero.lanrero.utils.ProfileFormValidator;

/**
 * Receives clicks, the keyboard Done action, dialog events and callbacks from the session,
 * reference data and emergency managers, so most of its flow is driven by asynchronous callbacks.
 */
public class ConnectionActivity extends AbsActivity implements View.OnClickListener, TextView.OnEditorActionListener, AlertDialogFragment.ConfirmDialogListener, UserSessionManager.LoginCallback, ReferenceDataManager.ReferenceDataCallback, EmergencyManager.LoadCallback {

    private static final String TAG = "ConnectionActivity";

    private View splashView;
    private View logoView;
    private View connectionView;
    private ImageView qrCodeButton;
    private EditText fakeEditText;
    private TextInputLayout mailLayout, passLayout;
    private CheckBox stayConnectedCheckBox;
    private ImageView infoButton;
    private Button connectionButton;
    private TextView lostPassView;
    private Button createPatientButton, createProButton;
    private ProfileFormValidator formValidator;
    private final Handler handler = new Handler();
    /**
     * Runs once the splash delay ends. The form is revealed when there is no current user or no
     * network, and also when the app is not up to date; only a signed-in user on an up-to-date app
     * online skips the form.
     */
    private Runnable connectionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (UserSessionManager.getInstance().getCurrentUser() == null || !AppUtils.isNetworkAvailable())
                animateSplashOut();
            else if (LanreRo.instance.isUpToDate())
                openNextScreen();
            else
                animateSplashOut();
        }
    };
    /**
     * Posted when reference data fails and nothing is cached. It does nothing once the fragment
     * manager is destroyed, and dismissing its dialog finishes the activity (see
     * onDialogDismissed).
     */
    private Runnable noInternetRunnable = new Runnable() {
        @Override
        public void run() {
            if (!getSupportFragmentManager().isDestroyed()) {
                AlertDialogFragment.newInstance(R.style.DialogTheme, false, getString(R.string.alert_title_internet_access_needed), getString(R.string.alert_msg_internet_access_needed), null, null, getString(android.R.string.ok)).show(getSupportFragmentManager(), "TAG_DIALOG_NO_INTERNET_ON_FIRST_LAUNCH");
            }
        }
    };

    private long startTime = 0;
    /**
     * Time left to reach a 2000 ms minimum splash, counted from startTime. Example: 600 ms elapsed
     * gives 1400; 2500 ms elapsed gives 0, so the runnable posts at once.
     */
    private long remainingDelay() {
        final long currentTime = System.currentTimeMillis();
        final long playTime = currentTime - startTime;
        if (playTime < 2000) {
            return 2000 - playTime;
        }
        return 0;
    }

    /**
     * Set only when the connect button starts an online login. The patient and pro login callbacks
     * navigate only when it is set.
     */
    private boolean loginPending = false;
    private boolean connectBeforeConsultation = false;
    /**
     * Counted per activity instance across online and offline attempts, and reset by any
     * successful login. The limit of 5 is checked in onLoginError.
     */
    private int failedAttempts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        if (getIntent() != null) connectBeforeConsultation = getIntent().getBooleanExtra("EXTRA_CONNECT_BEFORE_CONSULTATION", false);

        // Consultation mode shows an app bar with an up arrow instead of the splash.
        if (connectBeforeConsultation) {
            super.setAppBarVisible(true);
            super.setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            super.hideAppBar();
        }

        splashView = findViewById(R.id.viewSplash);
        logoView = findViewById(R.id.viewLogo);
        connectionView = findViewById(R.id.viewConnection);
        View logoFake = findViewById(R.id.viewLogoFake);
        if (connectBeforeConsultation) {
            splashView.setVisibility(View.GONE);
        } else {
            splashView.setVisibility(View.VISIBLE);
            // On the first layout only, puts the form just below the area the logo will occupy, at
            // splash height minus the placeholder logo height. The listener then removes itself so
            // later layouts don't move the form back.
            splashView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    connectionView.setY(splashView.getHeight() - logoFake.getHeight());
                    splashView.removeOnLayoutChangeListener(this);
                }
            });
        }

        // Set before the fetch starts so remainingDelay measures from here.
        startTime = System.currentTimeMillis();

        // Its outcome reaches the reference data callbacks below, which decide when the splash
        // ends.
        ReferenceDataManager.getInstance().fetchReferenceData(this);

        TextView logoText = findViewById(R.id.txtLogo);
        logoText.setText(Html.fromHtml(getString(R.string.splash)));

        qrCodeButton = findViewById(R.id.btnQRCode);
        qrCodeButton.setOnClickListener(this);
        // Starts at zero scale so animateSplashOut can pop it in.
        qrCodeButton.setScaleX(0);
        qrCodeButton.setScaleY(0);

        fakeEditText = findViewById(R.id.editFake);
        mailLayout = findViewById(R.id.tilMail);
        passLayout = findViewById(R.id.tilPass);
        EditText passEdit = findViewById(R.id.editPass);
        passEdit.setOnEditorActionListener(this);
        stayConnectedCheckBox = findViewById(R.id.checkStayConnected);
        infoButton = findViewById(R.id.btnInfo);
        infoButton.setOnClickListener(this);
        connectionButton = findViewById(R.id.btnConnection);
        connectionButton.setOnClickListener(this);
        lostPassView = findViewById(R.id.txtLostPass);
        lostPassView.setOnClickListener(this);
        createPatientButton = findViewById(R.id.btnCreateAccountPatient);
        createPatientButton.setOnClickListener(this);
        createPatientButton.setVisibility(connectBeforeConsultation ? View.GONE : View.VISIBLE);
        createProButton = findViewById(R.id.btnCreateAccountPro);
        createProButton.setOnClickListener(this);
        createProButton.setVisibility(connectBeforeConsultation ? View.GONE : View.VISIBLE);

        // The validator gets the mail layout as an email field and the password layout as a
        // required field. The hidden fake edit text is passed in as well.
        ProfileFormValidator.FormFields formFields = new ProfileFormValidator.FormFields(fakeEditText);
        formFields.setEmailLayout(mailLayout);
        formFields.setRequiredLayout(passLayout);
        formValidator = new ProfileFormValidator(this, formFields);
    }

    /**
     * Slides the splash and the form up by splash height minus logo height, leaving only the logo
     * strip visible. Example: a 1800 px splash and a 400 px logo move both views up 1400 px. When
     * the slide ends, the QR button grows from 0 to 1 with an overshoot. When that ends, a warning
     * dialog is shown if there is no network.
     */
    private void animateSplashOut() {
        connectionView.animate().setDuration(500).translationYBy(-(splashView.getHeight() - logoView.getHeight()));

        splashView.animate().setDuration(500).translationYBy(-(splashView.getHeight() - logoView.getHeight())).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                final ObjectAnimator popOutAnimX = ObjectAnimator.ofFloat(qrCodeButton, "scaleX", 1.0f);
                final ObjectAnimator popOutAnimY = ObjectAnimator.ofFloat(qrCodeButton, "scaleY", 1.0f);
                final AnimatorSet popOutAnimatorSet = new AnimatorSet();
                popOutAnimatorSet.setDuration(250L);
                popOutAnimatorSet.setInterpolator(new OvershootInterpolator(5));
                popOutAnimatorSet.playTogether(popOutAnimX, popOutAnimY);
                popOutAnimatorSet.start();
                // The listener is added right after start(), but it still gets the end event
                // because the animation runs later on the UI thread. It removes itself once done.
                popOutAnimatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!AppUtils.isNetworkAvailable())
                            AlertDialogFragment.newInstance(R.style.DialogTheme, false, getString(R.string.alert_title_no_internet_on_user_connected), getString(R.string.alert_msg_no_internet_on_user_connected), null, null, getString(android.R.string.ok)).show(getSupportFragmentManager(), "TAG_DIALOG_NO_INTERNET_ON_USER_CONNECTED");

                        popOutAnimatorSet.removeListener(this);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops posted runnables so neither runs against a destroyed activity.
        handler.removeCallbacks(connectionCheckRunnable);
        handler.removeCallbacks(noInternetRunnable);
    }

    /**
     * Expects a non-null current user. An unverified user always goes to phone validation. A
     * verified patient goes to one of: HomePatient with the shared image, a RESULT_OK return,
     * phone validation when an emergency process is pending, or PreHome.
     */
    private void openNextScreen() {
        Intent intent;
        if (UserSessionManager.getInstance().getCurrentUser().isVerified()) {
            if (UserSessionManager.getInstance().getCurrentUser() instanceof Patient) {
                if (getIntent() != null && getIntent().getBooleanExtra("EXTRA_SHARE_HEALTH_IMAGE", false)) {
                    intent = new Intent(ConnectionActivity.this, HomePatientActivity.class);
                    // Forwards the shared stream and opens the patient home on the health section.
                    intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
                    intent.putExtra("EXTRA_PATIENT_MENU_DEFAULT_SELECTION", CountryCodes.PatientMenuSection.HEALTH.ordinal());
                    startActivity(intent);
                } else if (connectBeforeConsultation) {
                    setResult(RESULT_OK, new Intent());
                } else {
                    if (AppPreferences.isEmergencyProcessPending()){
                        intent = new Intent(this, PhoneValidationActivity.class);
                        intent.putExtra("EXTRA_COMES_FROM_EMERGENCY", true);
                    }
                    else {
                        intent = new Intent(ConnectionActivity.this, PreHomePatientActivity.class);
                        // Passes the notification flag through only when the incoming intent
                        // carries it as true.
                        if (getIntent() != null && getIntent().getBooleanExtra("EXTRA_COMES_FROM_NOTIF", false))
                            intent.putExtra("EXTRA_COMES_FROM_NOTIF", getIntent().getBooleanExtra("EXTRA_COMES_FROM_NOTIF", false));
                    }
                    startActivity(intent);
                }

                finish();
            }

            // A patient is not a Pro, so after the patient branch finishes, the else below
            // returns. This keeps the finish at the end from running a second time.
            if (UserSessionManager.getInstance().getCurrentUser() instanceof Pro) {
                if (connectBeforeConsultation) {
                    // In consultation mode, a pro who already has the public emergency patient
                    // synced fetches that patient; onLoaded then opens the consultation. Otherwise
                    // the screen returns RESULT_OK. The return skips the final finish while a
                    // fetch may be pending.
                    if (PatientForProSyncManager.getInstance().existsPatientForPro(EmergencyManager.getInstance().getPatient(CountryCodes.eVisibility.PUBLIC).getId())) {
                        super.showLoading();
                        EmergencyManager.getInstance().fetchPatientById(EmergencyManager.getInstance().getPatient(CountryCodes.eVisibility.PUBLIC).getId(), this);
                    } else {
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }

                    return;
                }

                if (AppPreferences.isEmergencyProcessPending()){
                    intent = new Intent(this, PhoneValidationActivity.class);
                    intent.putExtra("EXTRA_COMES_FROM_EMERGENCY", true);
                }
                else {
                    intent = new Intent(ConnectionActivity.this, HomeProActivity.class);
                }
                startActivity(intent);
            } else {
                return;
            }
        } else {
            intent = new Intent(ConnectionActivity.this, PhoneValidationActivity.class);
            startActivity(intent);
        }

        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCreateAccountPatient:
                Intent createPatientIntent = new Intent(ConnectionActivity.this, CreateAccountPatientActivity.class);
                startActivity(createPatientIntent);
                break;
            case R.id.btnCreateAccountPro:
                Intent createProIntent = new Intent(ConnectionActivity.this, CreateAccountProActivity.class);
                startActivity(createProIntent);
                break;
            case R.id.btnConnection:
                // Moves focus to the hidden field so the keyboard can be closed and the real
                // fields lose focus.
                fakeEditText.requestFocus();
                AppUtils.hideKeyboard(ConnectionActivity.this.getApplicationContext(), fakeEditText);

                // The email is trimmed and lowercased. The password is reduced to its SHA-512 hex
                // at once, and both online and offline checks use that hash.
                final String email = mailLayout.getEditText().getText().toString().trim().toLowerCase();
                final String pass = AppUtils.sha512Hex(passLayout.getEditText().getText().toString());

                // Stops here when the validator rejects the form; no request is made.
                if (!formValidator.validate()) break;

                if (AppUtils.isNetworkAvailable()) {
                    super.showLoading();
                    loginPending = true;
                    UserSessionManager.getInstance().loginWithUpdate(email, pass, stayConnectedCheckBox.isChecked(), this);
                } else {
                    // Offline attempts stay blocked while the persisted max-try flag is set. Only
                    // a successful login clears it.
                    if (AppPreferences.isConnectionMaxTryReached()) {
                        super.showFormattedError(ErrorCode.error_1017, 5);
                        break;
                    }
                    if (UserSessionManager.getInstance().findUserByEmail(email) == null) {
                        super.showError(ErrorCode.error_1000);
                        break;
                    }
                    // Offline success requires a stored user with this exact email whose stored
                    // hash matches. It refreshes the session, resets the counters and navigates
                    // without setting loginPending.
                    if (UserSessionManager.getInstance().findUserByEmail(email) != null && email.equals(UserSessionManager.getInstance().findUserByEmail(email).getEmail()) && pass.equals(UserSessionManager.getInstance().findUserByEmail(email).getP())) {
                        UserSessionManager.getInstance().refreshUser(email);
                        AppPreferences.setConnectionMaxTryReached(false);
                        failedAttempts = 0;
                        openNextScreen();
                    } else {
                        // Counts as a failed attempt through the same path as online failures.
                        onLoginError(ErrorCode.error_401);
                        break;
                    }
                }
                break;
            case R.id.btnQRCode:
                Intent qrCodeIntent = new Intent(ConnectionActivity.this, QRActivity.class);
                startActivity(qrCodeIntent);
                break;
            case R.id.txtLostPass:
                AppUtils.openCustomTab(ConnectionActivity.this, AppPreferences.getLostPassUrl());
                break;
            case R.id.btnInfo:
                // The stay-connected help text is filled with the maximum session duration from
                // preferences.
                AlertDialogFragment.newInstance(R.style.DialogTheme, true, getString(R.string.alert_title_txt_stay_connected), getString(R.string.alert_msg_txt_stay_connected, AppPreferences.getSessionDurationMax()), null, null, getString(android.R.string.ok)).show(getSupportFragmentManager(), "TAG_DIALOG_STAY_CONNECTED");
                break;
        }
    }

    @Override
    public void onSuccess()
    {
        // In consultation mode the splash was never shown, so nothing is scheduled.
        final long remainingDelay = remainingDelay();
        if (!connectBeforeConsultation) {
            handler.postDelayed(connectionCheckRunnable, remainingDelay);
        }
    }

    @Override
    public void onReferenceDataError(ErrorCode errorCode) {
        final long remainingDelay = remainingDelay();
        // An empty list means no reference data is available at all, so the app shows the blocking
        // no-internet dialog. With cached data it carries on as on success.
        if (ReferenceDataManager.getInstance().getHowMmbList().size() == 0) {
            handler.postDelayed(noInternetRunnable, remainingDelay);
        } else {
            if (connectBeforeConsultation) {
                return;
            } else {
                handler.postDelayed(connectionCheckRunnable, remainingDelay);
            }
        }
    }

    @Override
    public void onNoUser() {
        super.hideLoading();
    }

    @Override
    public void onError(ErrorCode errorCode) {
        super.hideLoading();
        super.showError(errorCode);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onLoginError(ErrorCode errorCode) {
        super.hideLoading();
        failedAttempts++;
        if (AppUtils.isNetworkAvailable()) {
            if (failedAttempts >= 5) {
                super.showFormattedError(ErrorCode.error_1016, 5);
                return;
            }
        } else {
            if (failedAttempts >= 5) {
                AppPreferences.setConnectionMaxTryReached(true);
                super.showFormattedError(ErrorCode.error_1017, 5);
                return;
            }
            errorCode = ErrorCode.error_401;
        }
        super.showError(errorCode);
    }

    @Override
    public void onPatientLogin(String minAppVersion, Patient patient) {
        super.hideLoading();
        failedAttempts = 0;
        AppPreferences.setConnectionMaxTryReached(false);
        if (LanreRo.instance.checkAppVersion(minAppVersion, this) && loginPending) {
            openNextScreen();
        }
    }

    @Override
    public void onProLogin(String minAppVersion, Pro pro) {
        super.hideLoading();
        failedAttempts = 0;
        AppPreferences.setConnectionMaxTryReached(false);
        if (LanreRo.instance.checkAppVersion(minAppVersion, this) && loginPending) {
            openNextScreen();
        }
    }

    @Override
    public void loadItems() {
        // Nothing to do
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Pressing Done on the password field acts as tapping the connect button.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            connectionButton.performClick();
            return true;
        }
        return false;
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        // Nothing to do
    }

    @Override
    public void onDialogNegativeClick(AlertDialogFragment dialog) {
        // Nothing to do
    }

    @Override
    public void onDialogDismissed(AlertDialogFragment dialog) {
        // Dismissing the no-internet dialog shown on first launch closes the screen, because
        // nothing can work without reference data. Other dialogs use the parent behaviour.
        if (dialog.getTag().equals("TAG_DIALOG_NO_INTERNET_ON_FIRST_LAUNCH"))
            finish();
        else
            super.onDialogDismissed(dialog);
    }

    @Override
    public void onLoaded(CountryCodes.eVisibility visibility) {
        super.hideLoading();
        Intent intent = new Intent(ConnectionActivity.this, ConsultationActivity.class);
        intent.putExtra("EXTRA_EVISIBILITY", visibility.ordinal());
        startActivity(intent);
        finish();
    }
}
