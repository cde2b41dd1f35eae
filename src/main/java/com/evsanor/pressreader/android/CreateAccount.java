/*
 * A dialog-style sign-up screen. It collects email, password, first and last name and two email
 * opt-in checkboxes, and validates them. It then registers the account on a background thread and
 * authorizes the device with the new credentials. finishRegistration picks the ending: return
 * RESULT_OK when opened from payment, just finish when a "get_issues_result" extra is present, or
 * otherwise show a confirmation that leads to the local store. A link in the header closes this
 * screen and opens the authorization screen instead.
 */
package com.evsanor.pressreader.android;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.CustomLinkMovementMethod;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.core.utils.XmlNode;
import com.evsanor.pressreader.android.registration.RegistrationUtils;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;
import com.evsanor.pressreader.android.view.WebViewDialog;

import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class CreateAccount extends BaseDialogActivity {

    protected CheckBox mUserEmailPromo;
    protected CheckBox mUserEmailService;
    /**
     * May be null when the layout has no such view; the checkbox linking logic is only installed
     * when it exists.
     */
    protected CheckBox mCommonPromoCheckBox;
    /**
     * Read from the "return_to_payment" extra; decides whether extras are forwarded to sign-in and
     * whether success simply returns RESULT_OK.
     */
    private boolean mIsReturnToPayment;

    protected CompositeSubscription mRxSubscription;
    /**
     * Built once on the first submit and reused. Each later subscribe runs the registration
     * request again.
     */
    protected Observable<XmlNode> mCreateAccountObservable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_account);
        setTitle(getString(R.string.sign_up));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final TextView userAgreeText = (TextView) findViewById(R.id.user_agree_text);
        // LinkMovementMethod is needed for the spans in the agreement text to respond to clicks.
        userAgreeText.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable formattedText = URLSpanNoUnderline.format((Spannable) Html.fromHtml(getString(R.string.registration_agree_text)));
        userAgreeText.setText(formattedText);

        final TextView createUserHeader = (TextView) findViewById(R.id.create_user_header);
        // Any link in the header closes this screen and starts the authorization screen.
        createUserHeader.setMovementMethod(CustomLinkMovementMethod.getInstance(new CustomLinkMovementMethod.OnLinkClickedListener() {
            @Override
            public void onLinkClicked(String linkUrl) {
                finish();
                Intent intent = GApp.sInstance.getPageController().getAuthorization();
                // When returning to payment, this screen's extras are forwarded so the
                // authorization screen gets the same payment context.
                if (mIsReturnToPayment) {
                    intent.putExtras(getIntent().getExtras());
                }
                CreateAccount.this.startActivity(intent);
            }
        }));

        formattedText = URLSpanNoUnderline.format((Spannable) Html.fromHtml(getString(R.string.sign_in_now)));
        createUserHeader.setText(formattedText);

        CheckBox checkBox = (CheckBox) findViewById(R.id.user_email_promo);
        // The label shows the option title, a line break, then its description in the secondary
        // text color.
        checkBox.setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>",
            getString(R.string.email_communication_promo),
            getResources().getColor(android.R.color.secondary_text_dark),
            getString(R.string.email_communication_promo_description)
        )));

        checkBox = (CheckBox) findViewById(R.id.user_email_service);
        checkBox.setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>",
            getString(R.string.email_communication_account),
            getResources().getColor(android.R.color.secondary_text_dark),
            getString(R.string.email_communication_account_description)
        )));

        findViewById(R.id.registration_process_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        final ImageView arrow = (ImageView)findViewById(R.id.user_email_communication_arrow);
        // The arrow is optional in the layout. Each tap toggles the description container and
        // rotates the arrow between 0 and 180 degrees over 200 ms.
        if(arrow != null) {
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View emailTextContainer = (View) findViewById(R.id.email_promo_container);
                    boolean makeVisible = emailTextContainer.getVisibility() == View.GONE;
                    emailTextContainer.setVisibility(makeVisible ? View.VISIBLE : View.GONE);

                    ObjectAnimator animation = ObjectAnimator.ofFloat(arrow,
                        "rotation", makeVisible ? 0f : 180f, makeVisible ? 180f : 0f);
                    animation.setDuration(200).start();
                }
            });
        }

        mIsReturnToPayment = getIntent().getBooleanExtra("return_to_payment", false);

        mUserEmailPromo = (CheckBox) findViewById(R.id.user_email_promo);
        mUserEmailService = (CheckBox) findViewById(R.id.user_email_service);
        mCommonPromoCheckBox = (CheckBox) findViewById(R.id.user_email_communication);
        if(mCommonPromoCheckBox != null) {

            // Checking the common box checks both specific boxes. Unchecking it leaves them as
            // they are.
            mCommonPromoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mUserEmailPromo.setChecked(true);
                        mUserEmailService.setChecked(true);
                    }
                }
            });

            // Whenever either specific box changes, the common box is cleared once both are
            // unchecked.
            mUserEmailPromo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    unCheckEmailCheckBox();
                }
            });

            mUserEmailService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    unCheckEmailCheckBox();
                }
            });
        }

        mRxSubscription = new CompositeSubscription();
        // The field mapping must be loaded before done reads values into it.
        RegistrationUtils.readConfig(mRegistrationFieldsMapping, R.raw.registration_config_base);

        // When signed in on another host, two alerts are shown in sequence: the second opens from
        // the first alert's callback.
        if (getIntent().getBooleanExtra("authorized_on_other_host", false)) {
            showAlertDialog("", getString(R.string.authorized_at, getIntent().getStringExtra("preferred_service")), new Runnable() {
                @Override
                public void run() {
                    showAlertDialog("", getString(R.string.authorization_text, "PressDisplay.com"), null);
                }
            });
        }

        requestDialogAdjustment();
        // Opens the soft keyboard with the form.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRxSubscription.unsubscribe();
    }

    /**
     * Same sizing rule as the billing screen: content height plus toolbar, or WRAP_CONTENT when
     * within 50dp of the screen height.
     */
    @Override
    public void  onLayout (WindowManager.LayoutParams params, DisplayMetrics dm) {
        ViewGroup billingDataView = (ViewGroup) findViewById(R.id.registration_data);
        View billingDataChilde = billingDataView.getChildAt(0);
        int height = billingDataChilde.getHeight() + getToolbarHeight();
        if (dm.heightPixels <= (height + 50 * dm.density)) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        params.height = height;
        getWindow().setAttributes(params);
    }

    private void unCheckEmailCheckBox() {
        if(!mUserEmailPromo.isChecked() && !mUserEmailService.isChecked()) {
            mCommonPromoCheckBox.setChecked(false);
        }
    }

    /**
     * Field and checkbox values are copied into the mapping before validation. The opt-in values
     * are read even if validation then fails.
     */
    public void done() {

        readTextValues(R.id.user_email, R.id.user_pwd, R.id.user_first_name, R.id.user_last_name);
        readCheckBoxValue(R.id.user_email_promo);
        readCheckBoxValue(R.id.user_email_service);

        // Only email, password and the two name fields are validated; a failed validation stops
        // here without a request or progress dialog.
        if (mAnalyser.validate(this, findViewById(R.id.root_view), new int[]{R.id.user_email, R.id.user_pwd, R.id.user_first_name, R.id.user_last_name}, mRegistrationFieldsMapping)) {
            initProgressDialog();
            if(mCreateAccountObservable == null) {
                mCreateAccountObservable = Extensions.asyncIo(Observable.create(new Observable.OnSubscribe<XmlNode>() {
                    @Override
                    public void call(Subscriber<? super XmlNode> subscriber) {
                        // Any exception from the request goes to onError, which shows its message,
                        // or an empty alert when the message is null.
                        try {
                            subscriber.onNext(PRRequests.registerAccount(mRegistrationFieldsMapping));
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                })).observeOn(AndroidSchedulers.mainThread());
            }

            Subscription subscription = mCreateAccountObservable.subscribe(new Subscriber<XmlNode>() {
                @Override
                public void onCompleted() {}

                @Override
                public void onError(Throwable e) {
                    dismissProgressDialog();
                    showAlertDialog(e.getMessage() == null ? "" : e.getMessage());
                }

                @Override
                public void onNext(XmlNode response) {
                    // A null response gives an empty status, which fails the "ok" check and ends
                    // in an empty alert.
                    String status = response == null ? "" : response.getChildValue("status");

                    // Matches any status starting with "ok" in any case. The progress dialog stays
                    // up while the device is authorized with the same email and password.
                    if (status.toLowerCase().startsWith("ok")) {
                        DeviceAuthorizationChecker checker = new DeviceAuthorizationChecker(CreateAccount.this);
                        checker.setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
                            @Override
                            public void onAuthorization(boolean authorizationStatus) {
                                finishRegistration(authorizationStatus);
                            }
                        });
                        // Both the authorization callback and a negative result lead to
                        // finishRegistration, so every outcome of the check reaches it.
                        checker.setNegativeResult(new BaseChecker.OnNegativeResult() {
                            @Override
                            public void onNegativeResult() {
                                finishRegistration(false);
                            }
                        });

                        checker.authorize(mRegistrationFieldsMapping.get(R.id.user_email).getXmlEntryValue(),
                                mRegistrationFieldsMapping.get(R.id.user_pwd).getXmlEntryValue(),
                                GApp.sInstance.getGeneralInfo().getSystemModel(), (Bundle) null);
                    } else {
                        dismissProgressDialog();
                        showAlertDialog(status);
                    }
                }
            });
            mRxSubscription.add(subscription);
        }
    }

    @Override
    public void onTaskCanceled() {
        if (mCreateAccountObservable != null) {
            mCreateAccountObservable.unsubscribeOn(AndroidSchedulers.mainThread());
        }
        // The activity closes whether or not a request observable was ever built.
        finish();
    }

    /**
     * Posts to the UI thread before touching dialogs. When unsuccessful it only finishes.
     */
    protected void finished(final boolean successfull) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (successfull) {
                    dismissProgressDialog();

                    // If the confirmation page file exists, a non-cancelable web dialog shows it
                    // and opens links in the external browser; this activity stays open behind it.
                    if (ResourceUrl.DIALOGS.getRegistrationConfirmation().exists()) {
                        WebViewDialog dialog = new WebViewDialog(CreateAccount.this, ResourceUrl.DIALOGS.getRegistrationConfirmation().getAbsolutePath());
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.getWebViewDialogController().redirectToExternalBrowser = true;
                        dialog.show();
                    } else {
                        final Intent localstore = GApp.sInstance.getPageController().getLocalStore();
                        // Otherwise a plain alert is shown; both OK and cancel open the local
                        // store and finish this screen.
                        new AlertDialog.Builder(CreateAccount.this).setMessage(
                                GApp.sInstance.getString(R.string.account_created)).setCancelable(true)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                        startActivity(localstore);

                                        finish();
                                    }
                                }).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(localstore);

                                finish();
                            }
                        }).show();
                    }
                } else {
                    finish();
                }
            }
        });

    }

    /**
     * Precedence: return to payment first, then the get-issues extra, and only otherwise the
     * confirmation flow. The successfull flag is used only in that last branch.
     */
    protected void finishRegistration(boolean successfull) {
        GetIssuesResponse response = getIntent().getParcelableExtra("get_issues_result");
        dismissProgressDialog();
        if (mIsReturnToPayment) {
            setResult(RESULT_OK);
            finish();
        } else if (response != null) {
            finish();
        } else {
            finished(successfull);
        }
    }
}
