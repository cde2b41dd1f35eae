/*
 * Extends the shared sign-in screen with optional social sign-in through Janrain or Gigya, a
 * configurable password-recovery link and ComScore tracking. Social sign-in results arrive on
 * mHandler, which relaunches this activity with extras. The new instance reads those extras in
 * onCreate and either finishes as authorized or shows the error. Username and password sign-in
 * goes through a DeviceAuthorizationChecker, whose callbacks end the screen. Janrain needs
 * background initialization before its button appears, while Gigya is set up synchronously.
 */
package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSAPI;
import com.janrain.android.engage.JREngage;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.se.core.analytics.ComScore;
import com.evsanor.pressreader.android.se.model.Extensions;
import com.evsanor.pressreader.android.se.social.EngageAuthorizationDelegate;
import com.evsanor.pressreader.android.se.social.GigyaLoginListener;

public class Authorization extends com.evsanor.pressreader.android.Authorization {
    private static final String DIALOG_JRENGAGE_ERROR = "JreEngageError";
    private static final String DIALOG_JRENGAGE_AUTHORIZED = "JreEngageAuthorized";
    private JREngage mEngage;
    private GSAPI mGSApi;

    /**
     * Handles social sign-in outcomes and progress messages; every message is also passed to the
     * base Handler after the switch.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // social sign-in completed
                case 15: {
                    // Instead of finishing here, the handler relaunches this activity, and
                    // onCreate sees JreEngageAuthorized and calls finished().
                    Intent myIntent = createRestartIntent();
                    myIntent.putExtra("JreEngageAuthorized", true);
                    myIntent.putExtra("toLocalStore", true);
                    getApplication().startActivity(myIntent);
                    break;
                }
                // social sign-in failed, arg1 holds the message string resource
                case 16: {
                    Intent myIntent = createRestartIntent();
                    // arg1 is resolved to text here, so the relaunched instance can pass it
                    // straight to showAlertDialog.
                    myIntent.putExtra("JreEngageError", getString(msg.arg1));
                    // The Gigya session is cleared so the next attempt starts signed out; mGSApi
                    // stays null when Janrain is the provider.
                    if (mGSApi != null) {
                        Log.d("GSAPI ", "do logout");
                        mGSApi.logout();
                    }
                    getApplication().startActivity(myIntent);
                    break;
                }
                case 0: {
                    // This is skipped while the activity is finishing, so no dialog is opened on
                    // an activity that is going away.
                    if (isFinishing() == false)
                        showDialog(1);
                    break;
                }
                case 1: {
                    hideProgressDialog();
                    break;
                }
            }

            super.handleMessage(msg);
        }

        private Intent createRestartIntent() {
            Intent myIntent = new Intent(GApp.sInstance.getApplicationContext(),
                    Authorization.class);
            // NEW_TASK is needed because the intent is started from the Application context.
            // CLEAR_TOP removes activities above an existing Authorization, and NO_HISTORY keeps
            // the relaunched one off the back stack once the user leaves it.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            return myIntent;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ComScore.getInstance().view("name", "authorize");

        AppConfigurationSE configuration = (AppConfigurationSE) GApp.sInstance.getAppConfiguration();

        // Janrain takes precedence over Gigya when both are enabled.
        if (configuration.isSocialAuthorizationEnabled()) {
            findViewById(R.id.social_signin_form).setVisibility(View.VISIBLE);
            if (configuration.isJanrainEnabled()) {
                findViewById(R.id.authorization_social_account_spinner).setVisibility(View.VISIBLE);
                // Janrain setup runs on the thread pool and blocks until its I/O finishes. The
                // spinner stays until enableSocialLoginButton hides it on the UI thread, so the
                // button cannot be clicked before mEngage is assigned.
                GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Init Janrain") {
                    @Override
                    public void run() {
                        AppConfigurationSE appConfigurationSE = (AppConfigurationSE) GApp.sInstance.getAppConfiguration();
                        mEngage = JREngage.initInstance(Authorization.this,
                                appConfigurationSE.getJanrainAppId(),
                                appConfigurationSE.getJanrainTokenUrl(),
                                new EngageAuthorizationDelegate(mHandler));
                        JREngage.blockOnInitializationIo();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableSocialLoginButton();
                            }
                        });
                    }
                });
            } else if (configuration.isGigyaEnabled()) {
                mGSApi = new GSAPI(configuration.getGigyaAppId(), this);
                // Logging out right after creation starts each visit without a prior Gigya
                // session.
                mGSApi.logout();
                enableSocialLoginButton();
            }
        }

        // This extra and JreEngageAuthorized below are set by the handler's relaunch intents.
        String strJrEx = getIntent().getStringExtra("JreEngageError");
        if (strJrEx != null) {
            showAlertDialog(strJrEx);
        }

        if (getIntent().getBooleanExtra("JreEngageAuthorized", false)) {
            finished();
        }

        boolean isHideRegister = GApp.sInstance.getAppConfiguration().isHideRegister();
        if (isHideRegister) {
            findViewById(R.id.footer_container).setVisibility(View.GONE);
        }

        final String passwordRecoveryUrl = ((AppConfigurationSE) GApp.sInstance.getAppConfiguration()).getPasswordRecoveryUrl();
        // Without a configured recovery URL, no click listener is attached here.
        if(!Extensions.isNullOrEmpty(passwordRecoveryUrl)){
            TextView recoveryButton = (TextView) findViewById(R.id.authorization_btn_recovery);
            recoveryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(passwordRecoveryUrl));
                    startActivity(browserIntent);
                }
            });
        }
    }

    @Override
    protected void authorize(String username, String password,
                             String deviceName) {
        // A finishing activity starts no new check.
        if (!isFinishing()) {
            GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/authorize_button");
            mChecker = new DeviceAuthorizationChecker(this)
                    .setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
                        @Override
                        public void onAuthorization(boolean isAuthorized) {
                            // finished() runs either way, but RESULT_OK is set only when the
                            // device was authorized, so the caller can tell the two outcomes
                            // apart.
                            if (isAuthorized) {
                                setResult(Activity.RESULT_OK);
                            }
                            finished();
                        }
                    });

            mChecker.setNegativeResult(new BaseChecker.OnNegativeResult() {

                @Override
                public void onNegativeResult() {
                    // A negative result also closes the screen, without setting a result.
                    finished();
                }
            });

            mChecker.setServerUrl(mServerUrl);
            // The service name sent with the credentials is the same resource string that
            // getVisibleServiceName returns.
            mChecker.authorize(username, password, deviceName,
                    getString(R.string.service_name));
        }
    }

    @Override
    protected String getVisibleServiceName() {
        String serviceName = getString(R.string.service_name);
        return serviceName;
    }

    /**
     * This is called once the chosen provider is ready: it reveals the social button, hides the
     * spinner and wires the click to socialLogin.
     */
    private void enableSocialLoginButton() {
        View socialSignIn = findViewById(R.id.authorization_social_account);
        socialSignIn.setVisibility(View.VISIBLE);
        findViewById(R.id.authorization_social_account_spinner).setVisibility(View.GONE);
        socialSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                socialLogin();
            }
        });
    }

    protected void socialLogin() {
        AppConfigurationSE configuration = (AppConfigurationSE) GApp.sInstance.getAppConfiguration();
        if (configuration.isJanrainEnabled()) {
            mEngage.showAuthenticationDialog(this, false);
        } else if (configuration.isGigyaEnabled()) {
            GSObject gsObject = new GSObject();
            // The Gigya login UI is limited to this fixed provider list. The listener receives
            // mHandler, the same handler whose cases 15 and 16 relaunch this activity.
            gsObject.put("enabledProviders", "facebook,twitter,google,linkedin,aol,yahoo,messenger");
            mGSApi.showLoginUI(gsObject, new GigyaLoginListener(mHandler), null);
        }
    }
}
