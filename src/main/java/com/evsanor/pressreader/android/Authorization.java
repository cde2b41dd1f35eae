/*
 * Runs a dialog-styled sign-in screen: it validates user name, password and client name, checks
 * the network, then hands the credentials to a DeviceAuthorizationChecker, or lets the user sign
 * in through configured social providers whose buttons are built in onCreate. A ViewSwitcher flips
 * between the sign-in page and a password-recovery page, whose request runs in an AsyncTask
 * against the primary service. Both sign-in paths end in finished(), which may forward to payment
 * options or the local store before closing. The activity result starts as RESULT_CANCELED and
 * becomes RESULT_OK only on successful authorization. A SERVER_URL intent extra switches to a
 * custom-service mode that hides the social, sign-up and recovery controls.
 */
package com.evsanor.pressreader.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.JsonRequestHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.utils.CustomLinkMovementMethod;
import com.evsanor.pressreader.android.socialSignIn.SocialSignInManager;
import com.evsanor.pressreader.android.socialSignIn.SocialSingInProvider;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;

import java.io.File;

/**
 * The methods requestDialogAdjustment, getViewHeightSafe, getHeightPaddingsSafe and
 * getToolbarHeight are not defined here and are inherited; onLayout overrides a hook from that
 * hierarchy.
 */
public class Authorization extends BaseDialogActivity {

    /**
     * Dialog id handled by onCreateDialog for the cancellable processing dialog;
     * hideProgressDialog dismisses the same id.
     */
    protected static final int DLG_PROGRESS = 1;

    /**
     * Custom web-service address taken from the SERVER_URL extra. When it is non-empty, social
     * sign-in, sign-up and recovery are turned off. It is always handed to the checker in
     * authorize, even when empty.
     */
    protected String mServerUrl;

    /**
     * Checker for the current password sign-in, kept so that cancelling the progress dialog can
     * cancel it. Social sign-in uses a local checker that is not stored here.
     */
    protected DeviceAuthorizationChecker mChecker;

    /**
     * Decided once in onCreate. It drives the visibility of the social header, divider and footer,
     * and the title choice in setupTitle.
     */
    private boolean mSocialSignInEnabled;
    /**
     * Set only when the social buttons are built, so it stays null otherwise and onActivityResult
     * then forwards nothing.
     */
    private SocialSignInManager mSocialSignManager;
    /**
     * Child 0 is the sign-in page and child 1 the recovery page. onBackPressed uses the displayed
     * index to choose between going back and closing.
     */
    private ViewSwitcher mViewSwitcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When accounts cannot be added, the screen closes at once, and the return skips all
        // remaining setup, including inflating the layout.
        if (!GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount()) {
            finish();
            return;
        }

        GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize");

        mServerUrl = getIntent().getStringExtra("SERVER_URL");
        boolean hasServerUrl = !TextUtils.isEmpty(mServerUrl);

        setContentView(R.layout.authorization_social);

        // Social sign-in needs all three conditions: no custom server, the feature switched on in
        // the app configuration, and at least one provider.
        mSocialSignInEnabled = !hasServerUrl
                && GApp.sInstance.getAppConfiguration().isSocialSigninEnabled()
                && !GApp.sInstance.getSocialSignInManager().getSocialLoginProviders().isEmpty();

        if (mSocialSignInEnabled) {
            initSocialInButtons();
            LinearLayout container = (LinearLayout) findViewById(R.id.social_signin_container);
            // Make the oval social buttons square and spread them evenly over the row width
            container.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed first so that the resize below, which itself
                    // requests layout, does not trigger this listener again.
                    container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Only oval buttons are squared; text-style buttons keep the sizes from their
                    // layout.
                    if (container.getChildCount()> 0 && container.getChildAt(0) instanceof OvalButton) {
                        // This uses integer division. For example, a 1000px row with three buttons
                        // gives each a 333px square and leaves 1px unused.
                        int size = container.getWidth() / container.getChildCount();
                        for (int i = 0; i < container.getChildCount(); i++) {
                            View view = container.getChildAt(i);
                            view.getLayoutParams().width = size;
                            view.getLayoutParams().height = size;
                            view.invalidate();
                            view.requestLayout();
                        }
                    }
                }
            });
        }

        // The header and divider show only with social sign-in, and the footer shows in exactly
        // the opposite case. Each view is null-checked so a layout without it is tolerated.
        View header = findViewById(R.id.social_signin_header);
        if (header != null) {
            header.setVisibility(mSocialSignInEnabled ? View.VISIBLE : View.GONE);
        }
        View footer = findViewById(R.id.footer_container);
        if (footer != null) {
            footer.setVisibility(!mSocialSignInEnabled ? View.VISIBLE : View.GONE);
        }

        View orText = findViewById(R.id.sign_in_label);
        if (orText != null) {
            orText.setVisibility(mSocialSignInEnabled ? View.VISIBLE : View.GONE);
        }
        View orLines = findViewById(R.id.sign_in_divider);
        if (orLines != null) {
            orLines.setVisibility(mSocialSignInEnabled ? View.VISIBLE : View.GONE);
        }

        // Called after mSocialSignInEnabled is set, because the title depends on it.
        setupTitle();

        final EditText edUsername = (EditText) findViewById(R.id.authorization_user_name);
        final EditText edPassword = (EditText) findViewById(R.id.authorization_password);

        final EditText edClientName = (EditText) findViewById(R.id.authorization_client_name);
        Button authorization = (Button) findViewById(R.id.authorization_btn_authorize);

        // The client name defaults to the device model, with the cursor placed at its end for
        // editing.
        edClientName.setText(GApp.sInstance.getGeneralInfo().getSystemModel());
        edClientName.setSelection(edClientName.getText().length());
        edUsername.setText(getIntent().getStringExtra("username"));
        edPassword.setText(getIntent().getStringExtra("password"));
        // This check trims whitespace, so a prefilled user name with a blank or whitespace-only
        // password moves focus to the password field.
        if (!edUsername.getText().toString().trim().isEmpty()
                && edPassword.getText().toString().trim().isEmpty()) {
            edPassword.requestFocus();
        }

        authorization.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fields are checked in order, and only the first empty one gets an error and
                // focus. Errors on later fields are cleared only once the earlier ones pass.
                // TextUtils.isEmpty does not trim, so a value of spaces passes.
                final String userName = edUsername.getText().toString();
                if (TextUtils.isEmpty(userName)) {
                    setErrorMessage(edUsername, getString(R.string.error_empty_username));
                    edUsername.requestFocus();
                } else {
                    setErrorMessage(edUsername, null);

                    final String password = edPassword.getText().toString();
                    if (TextUtils.isEmpty(password)) {
                        setErrorMessage(edPassword, getString(R.string.error_empty_password));
                        edPassword.requestFocus();
                    } else {
                        setErrorMessage(edPassword, null);

                        final String clientName = edClientName.getText().toString();
                        if (TextUtils.isEmpty(clientName)) {
                            setErrorMessage(edClientName, getString(R.string.error_empty_clientname));
                            edClientName.requestFocus();
                        } else {
                            setErrorMessage(edClientName, null);

                            // Sign-in starts only when the network check passes. A failed check
                            // closes the screen with the result still RESULT_CANCELED.
                            new NetworkConnectionChecker(Authorization.this)
                                    .setPositiveResult(new BaseChecker.OnPositiveResult() {

                                        @Override
                                        public void onPositiveResult() {
                                            authorize(userName, password, clientName);
                                        }
                                    })
                                    .setNegativeResult(new BaseChecker.OnNegativeResult() {

                                        @Override
                                        public void onNegativeResult() {
                                            finish();
                                        }
                                    }).check();
                        }
                    }
                }
            }
        });

        // Hide the sign-up link when signing in to a custom web service
        initSignUpButton(hasServerUrl, R.id.sign_in_header);
        // Both the phone and tablet header ids are tried; initSignUpButton does nothing for an id
        // absent from the inflated layout.
        initSignUpButton(hasServerUrl, R.id.sign_in_header_tablet);

        // The recovery submit reads the user-name field on the second page, validates it the same
        // way, and sends the request after the same network check.
        findViewById(R.id.recovery_btn_recovery).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText edUsername = (EditText) findViewById(R.id.recovery_user_name);
                final String userName = edUsername.getText().toString();
                if (TextUtils.isEmpty(userName)) {
                    setErrorMessage(edUsername, getString(R.string.error_empty_username));
                    edUsername.requestFocus();
                } else {
                    setErrorMessage(edUsername, null);

                    new NetworkConnectionChecker(Authorization.this)
                            .setPositiveResult(new BaseChecker.OnPositiveResult() {

                                @Override
                                public void onPositiveResult() {
                                    recovery(userName);
                                }
                            })
                            .setNegativeResult(new BaseChecker.OnNegativeResult() {

                                @Override
                                public void onNegativeResult() {
                                    finish();
                                }
                            }).check();
                }
            }
        });

        mViewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);

        // Opening recovery copies the typed sign-in name across and slides left. Going back and a
        // successful recovery slide right.
        final TextView recoveryButton = (TextView) findViewById(R.id.authorization_btn_recovery);
        recoveryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText edRecoveryUsername = (EditText) findViewById(R.id.recovery_user_name);
                edRecoveryUsername.setText(edUsername.getText());

                mViewSwitcher.setInAnimation(Authorization.this, R.anim.slide_left_in);
                mViewSwitcher.setOutAnimation(Authorization.this, R.anim.slide_left_out);
                mViewSwitcher.showNext();

                setTitle(getString(R.string.password_recovery));
            }
        });
        // The paint flag adds an underline so the plain TextView reads as a link.
        recoveryButton.setPaintFlags(recoveryButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // In custom-service mode the user name uses plain text input with a login-id hint, the
        // password field loses its compound icons, and the recovery link is hidden.
        if (hasServerUrl) {
            edUsername.setInputType(InputType.TYPE_CLASS_TEXT);
            edUsername.setHint(R.string.login_id);
            edPassword.setCompoundDrawables(null, null, null, null);
            findViewById(R.id.authorization_btn_recovery).setVisibility(View.GONE);
        }

        // Sets a default result so that every close path that does not reach a successful
        // authorization reports cancellation.
        setResult(RESULT_CANCELED);

        requestDialogAdjustment();

        // Shows the soft keyboard together with the screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Sizes the dialog window to its content. The base is the social header's height, raised to
     * the main frame's height when that is larger; when the header measures 0, the footer height
     * is added to the frame first. Paddings, the toolbar height and 25dp scaled by density are
     * then added. Example: header 0, frame 400, footer 60, paddings 32, toolbar 112, density 2
     * gives 460 + 32 + 112 + 50 = 654px.
     */
    @Override
    public void onLayout(WindowManager.LayoutParams lp, DisplayMetrics metrics) {
        int heightInsideTheFrame = getViewHeightSafe(R.id.social_signin_header);
        int heightFrame = getViewHeightSafe(R.id.main_frame);
        if (heightInsideTheFrame == 0) {
            heightFrame += getViewHeightSafe(R.id.footer_container);
        }
        if (heightInsideTheFrame <= heightFrame) {
            heightInsideTheFrame = heightFrame;
        }
        lp.height = heightInsideTheFrame;
        lp.height += getHeightPaddingsSafe(R.id.main_scrool_frame)
                + getHeightPaddingsSafe(R.id.authorization_container)
                + getToolbarHeight()
                + (25 * metrics.density);
        getWindow().setAttributes(lp);
    }

    /**
     * Renders the HTML sign-up string as a link without underline. Clicking any link ignores its
     * URL, opens registration with the get_issues_result parcel from the intent, and closes this
     * screen. Visibility follows isHideRegister, and custom-service mode hides it regardless.
     */
    private void initSignUpButton(boolean hasServerUrl, int id) {
        final TextView signUp = (TextView) findViewById(id);
        if (signUp != null) {
            Spannable spannable = (Spannable) Html.fromHtml(getString(R.string.sign_up_now));
            spannable = URLSpanNoUnderline.format(spannable);
            signUp.setText(spannable);
            signUp.setMovementMethod(CustomLinkMovementMethod.getInstance(new CustomLinkMovementMethod.OnLinkClickedListener() {

                @Override
                public void onLinkClicked(String linkUrl) {
                    GetIssuesResponse issues = getIntent().getParcelableExtra("get_issues_result");
                    startActivity(GApp.sInstance.getPageController().getRegistration(issues));

                    finish();
                }
            }));
            signUp.setVisibility(GApp.sInstance.getAppConfiguration().isHideRegister() ? View.GONE : View.VISIBLE);
            signUp.setText(URLSpanNoUnderline.format((Spannable) Html.fromHtml(getString(R.string.sign_up_now))));
            if (hasServerUrl) {
                signUp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The welcome title is used only on large or bigger screens with social sign-in; otherwise the
     * sign-in title is shown. onBackPressed calls this again to restore the title after the
     * recovery page replaced it.
     */
    private void setupTitle() {
        setTitle(getString(GlobalConfiguration.SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE && mSocialSignInEnabled
                ? R.string.welcome_to_pressreader
                : R.string.sing_in));
    }

    /**
     * Inflates one button per provider into the social container, tags it with the provider id,
     * and wires its click to that provider's login. The ids facebook, google and twitter get
     * bundled icons and colors; any other id loads its icon from the provider's URL on the thread
     * pool. The inflated view is handled either as an OvalButton (icon only) or as an
     * AppCompatButton (title plus left icon).
     */
    private void initSocialInButtons() {
        mSocialSignManager = GApp.sInstance.getSocialSignInManager();
        final ViewGroup container = (ViewGroup) findViewById(R.id.social_signin_container);
        for (final SocialSingInProvider provider : mSocialSignManager.getSocialLoginProviders()) {
            final View view = getLayoutInflater().inflate(R.layout.authorization_social_button, container, false);
            container.addView(view);
            view.setTag(provider.getId());
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The provider id is read back from the view tag rather than taken from the
                    // loop variable.
                    final String provider = (String) v.getTag();
                    GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/social/" + provider);
                    // On success, the returned auth key is exchanged for device authorization
                    // under the device model name. Both outcomes of that check end in finished(),
                    // with RESULT_OK set only when authorized. A provider error shows an alert and
                    // leaves the screen open.
                    mSocialSignManager.get(provider).requestLogin(Authorization.this, ServiceManager.getPrimaryService(), new SocialSingInProvider.SocialSingInProviderCallback() {

                        @Override
                        public void onAuthorized(String authKey) {
                            GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/social/" + provider + "/successful");
                            DeviceAuthorizationChecker checker = new DeviceAuthorizationChecker(Authorization.this);
                            checker.setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {

                                @Override
                                public void onAuthorization(boolean isAuthorized) {
                                    if (isAuthorized) {
                                        setResult(RESULT_OK);
                                    }
                                    finished();
                                }
                            }).setNegativeResult(new BaseChecker.OnNegativeResult() {

                                @Override
                                public void onNegativeResult() {
                                    finished();
                                }
                            });
                            checker.authorizeByAuthKey(authKey, GApp.sInstance.getGeneralInfo().getSystemModel(), provider);
                        }

                        @Override
                        public void onError() {
                            GApp.sInstance.getUserNotification().createAlertDialog(Authorization.this,
                                    getString(R.string.error_dialog_title),
                                    getString(R.string.error_user_authorization)).show();
                        }
                    });
                }
            });
            if (view instanceof OvalButton) {
                final OvalButton button = (OvalButton) view;
                switch (provider.getId()) {
                    case "facebook":
                        button.setImageResource(R.drawable.sn_facebook);
                        button.setColor(getResources().getColor(R.color.com_facebook_button_background_color));
                        break;
                    case "google":
                        button.setImageResource(R.drawable.sn_google);
                        button.setColor(getResources().getColor(R.color.google_plus_signin_bg));
                        break;
                    case "twitter":
                        button.setImageResource(R.drawable.sn_twitter);
                        button.setColor(getResources().getColor(R.color.blue));
                        break;
                    default:
                        // The icon is decoded from the disk cache when that file exists and is
                        // non-empty; otherwise it is downloaded into that cache file. If both
                        // fail, the button stays without an icon. The bitmap is applied on the UI
                        // thread because this task runs on the pool.
                        GApp.sInstance.getThreadPool().execute(new ImageLoaderManager.ImageLoaderTask(provider.getId()) {

                            private String mUrl;

                            {
                                mUrl = provider.getIconUrl();
                            }

                            @Override
                            public void run() {
                                File cachedFile = getCachedFile("common", getCachekey(mUrl));
                                Bitmap bitmap = null;
                                if (cachedFile.exists() && cachedFile.length()> 0) {
                                    bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                                }

                                if (bitmap == null) {
                                    bitmap = loadImageFromServer(null, cachedFile, mUrl);
                                }

                                if (bitmap != null) {
                                    final Bitmap finalBitmap = bitmap;
                                    Authorization.this.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            button.setImageBitmap(finalBitmap);
                                        }
                                    });
                                }
                            }

                            @Override
                            protected boolean isValidTask() {
                                // Returns true unconditionally, so nothing in this task cancels
                                // the load.
                                return true;
                            }
                        });
                        break;
                }
            } else {
                // Text-button layout: the title is shown, the bundled icon sits on the left, and
                // the background is tinted with the provider color.
                final AppCompatButton button = (AppCompatButton) view;
                switch (provider.getId()) {
                    case "facebook":
                        button.setText(provider.getTitle());
                        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sn_facebook, 0, 0, 0);
                        button.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.com_facebook_button_background_color)));
                        break;
                    case "google":
                        button.setText(provider.getTitle());
                        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sn_google, 0, 0, 0);
                        button.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.google_plus_signin_bg)));
                        break;
                    case "twitter":
                        button.setText(provider.getTitle());
                        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sn_twitter, 0, 0, 0);
                        button.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.blue)));
                        break;
                    default:
                        // Unknown providers show their title now and get a left icon once it
                        // loads, using the same cache-then-download steps as the oval case.
                        button.setText(provider.getTitle());
                        GApp.sInstance.getThreadPool().execute(new ImageLoaderManager.ImageLoaderTask(provider.getId()) {

                            private String mUrl;

                            {
                                mUrl = provider.getIconUrl();
                            }

                            @Override
                            public void run() {
                                File cachedFile = getCachedFile("common", getCachekey(mUrl));
                                Bitmap bitmap = null;
                                if (cachedFile.exists() && cachedFile.length()> 0) {
                                    bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                                }

                                if (bitmap == null) {
                                    bitmap = loadImageFromServer(null, cachedFile, mUrl);
                                }

                                if (bitmap != null) {
                                    final Bitmap finalBitmap = bitmap;
                                    Authorization.this.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Wrapped with the activity's resources so the
                                            // drawable uses the screen density.
                                            BitmapDrawable drawable = new BitmapDrawable(Authorization.this.getResources(), finalBitmap);
                                            button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                        }
                                    });
                                }
                            }

                            @Override
                            protected boolean isValidTask() {
                                return true;
                            }
                        });
                        break;
                }
            }
        }
    }

    /**
     * Social providers that start another activity receive their results through this forwarding.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSocialSignManager != null) {
            mSocialSignManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the error on the wrapping TextInputLayout when there is one, otherwise on the field
     * itself. A null message clears it.
     */
    private void setErrorMessage(EditText ctl, String message) {
        if (ctl.getParent() instanceof TextInputLayout) {
            ((TextInputLayout) ctl.getParent()).setErrorEnabled(false);
            ((TextInputLayout) ctl.getParent()).setError(message);
        } else{
            ctl.setError(message);
        }
    }

    /**
     * Service name from resources; it is protected, so subclasses can override it.
     */
    protected String getVisibleServiceName() {
        return getString(R.string.visible_service_name);
    }

    /**
     * Posts the logon name as JSON to auth/RecoverPassword on the primary service off the main
     * thread, with a progress dialog shown meanwhile. A non-null response counts as success: a
     * confirmation appears, the name is copied to the sign-in field, and the switcher slides back.
     * A null response shows the helper's error message, or a generic connection error when it has
     * none.
     */
    private void recovery(final String userName) {
        new AsyncTask<String, Void, JsonElement>() {

            ProgressDialog mProgress;
            public JsonRequestHelper requestHelper;

            @Override
            protected JsonElement doInBackground(String... params) {
                // Kept in a field so onPostExecute can read the helper's error after a failed
                // request.
                requestHelper = new JsonRequestHelper("auth/RecoverPassword");
                JsonObject body = new JsonObject();
                body.addProperty("logonName", params[0]);
                return requestHelper.setRequestBody(body.toString()).sendRequest(ServiceManager.getPrimaryService());
            }

            @Override
            protected void onPreExecute() {
                mProgress = new ProgressDialog(Authorization.this);
                mProgress.show();
            }

            @Override
            protected void onPostExecute(JsonElement data) {
                mProgress.dismiss();

                if (data != null) {
                    new AlertDialog.Builder(Authorization.this)
                            .setTitle(R.string.password_recovery)
                            .setMessage(R.string.password_recovery_success)
                            .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is dismissed only while the activity is not
                                    // finishing.
                                    if (!isFinishing()) {
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .show();

                    ((EditText) findViewById(R.id.authorization_user_name)).setText(userName);
                    // Sliding right reverses the left slide used to open recovery.
                    mViewSwitcher.setInAnimation(Authorization.this, R.anim.slide_right_in);
                    mViewSwitcher.setOutAnimation(Authorization.this, R.anim.slide_right_out);
                    mViewSwitcher.showPrevious();
                } else {
                    new AlertDialog.Builder(Authorization.this)
                            .setTitle(R.string.error_dialog_title)
                            .setMessage(requestHelper.getError() != null
                                    ? requestHelper.getError().getMessage()
                                    : getString(R.string.error_connection))
                            .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!isFinishing()) {
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userName);
    }

    @Override
    public void onBackPressed() {
        if (mViewSwitcher.getDisplayedChild() > 0) {
            mViewSwitcher.setInAnimation(this, R.anim.slide_right_in);
            mViewSwitcher.setOutAnimation(this, R.anim.slide_right_out);
            mViewSwitcher.showPrevious();

            setupTitle();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DLG_PROGRESS:
                result = GApp.sInstance.getUserNotification().showProgressDialog(this, "", getString(R.string.dlg_processing), false, false, null);

                result.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (mChecker != null) {
                            mChecker.cancel();
                        }
                        hideProgressDialog();
                    }
                });
                result.setCancelable(true);
                result.setCanceledOnTouchOutside(false);

                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside the dialog window cancels and closes it
        final Rect rect = new Rect();
        // The decor view's hit rectangle is compared with the event position, and only an
        // ACTION_DOWN outside it closes the screen. The event is still passed on afterwards.
        getWindow().getDecorView().getHitRect(rect);
        if (!rect.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Does nothing while finishing. It builds a fresh checker, stores it in mChecker so the
     * progress dialog can cancel it, and sends the credentials with mServerUrl. RESULT_OK and the
     * success page view happen only when authorized; both the authorization callback and the
     * negative path go through finished().
     */
    protected void authorize(String userName, String password, String clientName) {
        if (!isFinishing()) {
            GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/authorize_button");
            mChecker = new DeviceAuthorizationChecker(Authorization.this).setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {

                @Override
                public void onAuthorization(boolean isAuthorized) {
                    if (isAuthorized) {
                        setResult(RESULT_OK);
                        GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/authorize_button/successful");
                    }
                    finished();
                }
            });
            mChecker.setNegativeResult(new BaseChecker.OnNegativeResult() {

                @Override
                public void onNegativeResult() {
                    finished();
                }
            });
            mChecker.setServerUrl(mServerUrl);
            mChecker.authorize(userName, password, clientName, (Bundle) null);
        }
    }

    protected void finished() {
        // Posted to the UI thread so callers on any thread can use it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // With return_to_payment set, opens payment options for the get_issues_result
                // parcel in a new task, marked as user_authorized. Otherwise it opens the local
                // store when toLocalStore is set. Either way this screen then closes with whatever
                // result was set.
                if (getIntent().getBooleanExtra("return_to_payment", false)) {
                    startActivity(GApp.sInstance.getPageController()
                            .getPaymentOptions((GetIssuesResponse) getIntent().getParcelableExtra("get_issues_result"))
                            .putExtra("user_authorized", true)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                } else {
                    if (getIntent().getBooleanExtra("toLocalStore", false)) {
                        startActivity(GApp.sInstance.getPageController().getLocalStore());
                    }
                    finish();
                }
            }
        });
    }

    protected void hideProgressDialog() {
        try {
            // dismissDialog throws IllegalArgumentException when no dialog with this id was shown
            // through showDialog; that case is logged and ignored.
            dismissDialog(DLG_PROGRESS);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
