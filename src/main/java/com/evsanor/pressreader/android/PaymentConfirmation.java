package com.evsanor.pressreader.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.registration.PaymentOptionsAdapter;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.registration.UpdateSubscriptionException;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Summary of a purchase before it is made: either a subscription plan or one issue, with the
 * billing card it is charged to. The extras are the PageController.PaymentConfirmationParams ones.
 * Confirming changes the account's plan, or buys the issue the way the order flow does; the
 * result is RESULT_OK once the purchase went through.
 */
public class PaymentConfirmation extends BaseActivity {

    private static final int REQUEST_BILLING_INFO = 1;
    /**
     * The result code BillingInfo returns its data with.
     */
    private static final int RESULT_BILLING_INFO_UPDATED = 1001;

    /**
     * Card fields of the billing data and the summary rows that show them.
     */
    private static final int[][] BILLING_SUMMARY_FIELDS = {
            {R.id.payment_credit_card_type, R.id.summary_payment_credit_card_type},
            {R.id.payment_credit_card_number, R.id.summary_payment_credit_card_number},
            {R.id.payment_credit_card_holder, R.id.summary_payment_credit_card_holder},
            {R.id.payment_credit_card_expire_month, R.id.summary_payment_credit_card_expire_month},
            {R.id.payment_credit_card_expire_year, R.id.summary_payment_credit_card_expire_year},
            {R.id.payment_credit_card_street, R.id.summary_payment_credit_card_street},
            {R.id.payment_credit_card_city, R.id.summary_payment_credit_card_city},
            {R.id.payment_credit_card_state, R.id.summary_payment_credit_card_state},
            {R.id.payment_credit_card_zip, R.id.summary_payment_credit_card_zip},
            {R.id.user_credit_card_country, R.id.summary_payment_credit_card_country},
    };

    protected SubscriptionPlan mSubscription;
    protected Service mService;
    protected RegistrationViewAnalyser.BillingInfoUiData mBillingInfo;
    protected String mIssueCid;
    protected String mIssueTitle;
    protected String mIssueDate;
    protected String mIssuePrice;

    private View mSummary;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.confirmation);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        mSubscription = intent.getParcelableExtra(PageController.PaymentConfirmationParams.EXTRA_SELECTED_SUBSCRIPTION);
        mService = intent.getParcelableExtra(PageController.PaymentConfirmationParams.EXTRA_SERVICE);
        if (mService == null) {
            mService = ServiceManager.getPrimaryService();
        }
        mBillingInfo = intent.getParcelableExtra(PageController.PaymentConfirmationParams.EXTRA_BILLING_INFO);
        mIssueCid = intent.getStringExtra(PageController.PaymentConfirmationParams.EXTRA_SELECTED_ISSUE);
        mIssueTitle = intent.getStringExtra(PageController.PaymentConfirmationParams.EXTRA_SELECTED_ISSUE_TITLE);
        mIssueDate = intent.getStringExtra(PageController.PaymentConfirmationParams.EXTRA_SELECTED_ISSUE_DATE);
        mIssuePrice = intent.getStringExtra(PageController.PaymentConfirmationParams.EXTRA_SELECTED_ISSUE_PRICE);

        setContentView(createContentView());
        fillSummary();
    }

    private View createContentView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // The summary is the confirmation page of the registration form, taken out of its flipper.
        View registration = getLayoutInflater().inflate(R.layout.registration_view, null);
        ViewGroup pages = (ViewGroup) registration.findViewById(R.id.registration_switcher);
        View summaryPage = registration.findViewById(R.id.summary_subscription_plan);
        while (summaryPage.getParent() != pages) {
            summaryPage = (View) summaryPage.getParent();
        }
        pages.removeView(summaryPage);
        mSummary = summaryPage;
        root.addView(summaryPage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button billing = new Button(this);
        billing.setText(R.string.billing_information);
        billing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editBillingInfo();
            }
        });
        buttons.addView(billing, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button confirm = new Button(this);
        confirm.setText(R.string.btn_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        return root;
    }

    protected boolean isSubscriptionPurchase() {
        return mSubscription != null;
    }

    protected void fillSummary() {
        if (isSubscriptionPurchase()) {
            setSummaryText(R.id.summary_subscription_plan, mSubscription.getName());
            setSummaryText(R.id.summary_payment_amount, mSubscription.getPrice());
            setSummaryText(R.id.summary_total_amount, mSubscription.getAdditionalIssuesPrice());
            setSummaryText(R.id.summary_subsciption_plan_info, null);
        } else {
            setSummaryText(R.id.summary_subscription_plan, mIssueTitle);
            setSummaryText(R.id.summary_payment_amount, mIssuePrice);
            setSummaryText(R.id.summary_total_amount, mIssuePrice);
            setSummaryText(R.id.summary_subsciption_plan_info, mIssueDate != null ? PaymentOptionsAdapter.formatDateString(mIssueDate) : null);
        }

        for (int[] field : BILLING_SUMMARY_FIELDS) {
            String value = mBillingInfo != null ? mBillingInfo.billingInfoData.get(field[0]) : null;
            if (!TextUtils.isEmpty(value)) {
                if (field[0] == R.id.payment_credit_card_expire_month) {
                    // Months are stored 1-based; the summary shows the month's name.
                    int month = Extensions.tryParse(value.trim(), 0);
                    if (month >= 1 && month <= 12) {
                        value = new DateFormatSymbols(Locale.getDefault()).getMonths()[month - 1];
                    }
                } else if (field[0] == R.id.user_credit_card_country) {
                    value = RegistrationViewAnalyser.extractCountryName(value);
                }
            }
            setSummaryText(field[1], value);
        }

        // The account's e-mail settings belong to a registration, not to a purchase.
        setSummaryText(R.id.summary_user_email, null);
        setSummaryText(R.id.summary_user_email_promo, null);
        setSummaryText(R.id.summary_user_email_service, null);
    }

    /**
     * A value without text is hidden, together with its label when the two form a row.
     */
    private void setSummaryText(int id, String value) {
        View view = mSummary.findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(value);
            View row = view.getParent() instanceof LinearLayout
                    && ((LinearLayout) view.getParent()).getOrientation() == LinearLayout.HORIZONTAL
                    ? (View) view.getParent() : view;
            row.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        }
    }

    private boolean hasBillingCard() {
        return mBillingInfo != null && !TextUtils.isEmpty(mBillingInfo.billingInfoData.get(R.id.payment_credit_card_number));
    }

    protected void editBillingInfo() {
        startActivityForResult(mBillingInfo != null
                ? GApp.sInstance.getPageController().getBillingInfo(mBillingInfo)
                : GApp.sInstance.getPageController().getBillingInfo(), REQUEST_BILLING_INFO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BILLING_INFO && resultCode == RESULT_BILLING_INFO_UPDATED && data != null) {
            RegistrationViewAnalyser.BillingInfoUiData billingInfo = data.getParcelableExtra(PageController.PaymentConfirmationParams.EXTRA_BILLING_INFO);
            if (billingInfo != null) {
                mBillingInfo = billingInfo;
                fillSummary();
            }
        }
    }

    /**
     * A purchase needs a card on the account, so without one the billing form opens first.
     */
    protected void onConfirm() {
        if (!hasBillingCard()) {
            editBillingInfo();
            return;
        }
        if (isSubscriptionPurchase()) {
            purchaseSubscription();
        } else {
            purchaseIssue();
        }
    }

    private void purchaseSubscription() {
        mProgressDialog = ProgressDialog.show(this, "", getString(R.string.dlg_processing), true);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    PRRequests.updateSubscription(mSubscription.getId());
                    return null;
                } catch (UpdateSubscriptionException e) {
                    return e.getMessage();
                } catch (Throwable t) {
                    t.printStackTrace();
                    return getString(R.string.error_cannot_process_purchase);
                }
            }

            @Override
            protected void onPostExecute(String error) {
                if (isFinishing()) {
                    return;
                }
                dismissProgress();
                if (error == null) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showError(!TextUtils.isEmpty(error) ? error : getString(R.string.error_cannot_process_purchase));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The issue is bought through the order flow's confirmed purchase, which also brings it into
     * the library.
     */
    private void purchaseIssue() {
        Date issueDate = null;
        try {
            issueDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(mIssueDate);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(mIssueCid) || issueDate == null || mService == null) {
            showError(getString(R.string.error_ordering_issue));
            return;
        }

        OrderHelper orderHelper = GApp.sInstance.getOrderHelper(this);
        orderHelper.setIssue(mIssueCid, issueDate, mService);
        orderHelper.setOrderCompleteListener(new OrderHelper.OnOrderCompleteListener() {
            @Override
            public void onOrderComplete(boolean orderCompletedSuccessfully) {
                if (orderCompletedSuccessfully && !isFinishing()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        orderHelper.processAdditionalPurchase();
    }

    private void dismissProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    private void showError(String message) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.btn_ok, null)
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }
}
