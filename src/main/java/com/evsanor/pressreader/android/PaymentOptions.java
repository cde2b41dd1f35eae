package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.registration.PaymentOptionsAdapter;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ways to get an issue the account has no access to: buy the issue, subscribe (the personal
 * plan, or another one after comparing plans), or find a sponsored hotspot. The issue comes as the
 * GetIssuesResponse in "get_issues_result". Buying needs a registered account, so without one the
 * registration opens first and brings the user back here.
 */
public class PaymentOptions extends BaseActivity {

    private static final int REQUEST_SUBSCRIPTION_PLANS = 1;
    private static final int REQUEST_CONFIRMATION = 2;

    protected GetIssuesResponse mResponse;
    protected ArrayList<SubscriptionPlan> mSubscriptionPlans = new ArrayList<>();
    protected RegistrationViewAnalyser.BillingInfoUiData mBillingInfo;

    private RecyclerView mRecyclerView;
    private ProgressBar mProgress;
    private AsyncTask<Void, Void, SubscriptionPlan> mLoadTask;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case PaymentOptionsAdapter.MSG_FIND_HOTZONE:
                    startActivity(GApp.sInstance.getPageController().getHotSpotMap());
                    break;
                case PaymentOptionsAdapter.MSG_COMPARE_PLANS:
                    startActivityForResult(GApp.sInstance.getPageController().getSubscriptionPlans(mSubscriptionPlans,
                            mResponse.getSubscriptionPlanId()), REQUEST_SUBSCRIPTION_PLANS);
                    break;
                case PaymentOptionsAdapter.MSG_SELECT_REGULAR_SUBSCRIPTION:
                    selectSubscription((SubscriptionPlan) msg.obj);
                    break;
                case PaymentOptionsAdapter.MSG_SELECT_SINGLE_ISSUE:
                    selectSingleIssue();
                    break;
                case PaymentOptionsAdapter.MSG_GOOGLE_IAP:
                    // This build has no store billing client to buy the product with.
                    new AlertDialog.Builder(PaymentOptions.this)
                            .setTitle(R.string.error_dialog_title)
                            .setMessage(R.string.error_cannot_process_purchase)
                            .setPositiveButton(R.string.btn_ok, null)
                            .show();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.choose_your_plan);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mResponse = getIntent().getParcelableExtra(PageController.RegistrationParams.EXTRA_GET_ISSUES_RESULT);
        if (mResponse == null) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        mRecyclerView = new RecyclerView(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        root.addView(mRecyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mProgress = new ProgressBar(this);
        root.addView(mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        load();
    }

    /**
     * Reads the plans (for the personal plan row and the comparison) and, for a registered
     * account, its billing card, before the options are shown.
     */
    private void load() {
        final Service service = getRegisteredService();
        mLoadTask = new AsyncTask<Void, Void, SubscriptionPlan>() {
            private List<SubscriptionPlan> mPlans;
            private RegistrationViewAnalyser.BillingInfoUiData mBilling;

            @Override
            protected SubscriptionPlan doInBackground(Void... params) {
                mPlans = SubscriptionPlan.sortSubscriptions(SubscriptionPlan.getList());
                if (service != null && !isCancelled()) {
                    SparseArray<RegistrationFieldData> userInfo = PRRequests.getUserInfo(service, true);
                    if (userInfo != null) {
                        Map<Integer, String> data = new HashMap<>();
                        for (int i = 0; i < userInfo.size(); i++) {
                            RegistrationFieldData field = userInfo.valueAt(i);
                            if (field.getXmlEntryValue() != null) {
                                data.put(field.getId(), field.getXmlEntryValue());
                            }
                        }
                        mBilling = new RegistrationViewAnalyser.BillingInfoUiData(data);
                    }
                }
                for (SubscriptionPlan plan : mPlans) {
                    if (plan.isDefaultPersonalSubscription()) {
                        return plan;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(SubscriptionPlan personal) {
                if (isCancelled() || isFinishing()) {
                    return;
                }
                mProgress.setVisibility(View.GONE);
                mSubscriptionPlans = new ArrayList<>(mPlans);
                mBillingInfo = mBilling;
                mRecyclerView.setAdapter(new PaymentOptionsAdapter(mHandler, personal, mResponse));
            }
        };
        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The account of the issue when it is a registered one, otherwise the primary account when
     * that is; null while the user has not signed in.
     */
    protected Service getRegisteredService() {
        Service service = mResponse.getService();
        if (service != null && service.isRegisteredUser()) {
            return service;
        }
        Service primary = ServiceManager.getPrimaryService();
        return primary != null && primary.isRegisteredUser() ? primary : null;
    }

    /**
     * Without a registered account the user signs up (or in) first; the registration returns to
     * these options.
     */
    private boolean checkRegistered() {
        if (getRegisteredService() == null) {
            startActivity(GApp.sInstance.getPageController().getIntermediateRegistration(mResponse));
            finish();
            return false;
        }
        return true;
    }

    protected void selectSubscription(SubscriptionPlan plan) {
        if (plan != null && checkRegistered()) {
            startActivityForResult(GApp.sInstance.getPageController().getPaymentConfirmation(plan, mBillingInfo, getRegisteredService()),
                    REQUEST_CONFIRMATION);
        }
    }

    protected void selectSingleIssue() {
        if (checkRegistered()) {
            startActivityForResult(GApp.sInstance.getPageController().getPaymentConfirmation(mResponse.getIssueCid(),
                    mResponse.getIssueTitle(), mResponse.getIssueDate(), mResponse.getIssuePrice(),
                    getRegisteredService(), mBillingInfo), REQUEST_CONFIRMATION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SUBSCRIPTION_PLANS && resultCode == RESULT_OK && data != null) {
            SubscriptionPlan plan = data.getParcelableExtra(PageController.SubscriptionListParams.EXTRA_SELECTED_SUBSCRIPTION);
            selectSubscription(plan);
        } else if (requestCode == REQUEST_CONFIRMATION && resultCode == RESULT_OK) {
            // The purchase went through; the options are no longer needed.
            setResult(RESULT_OK);
            finish();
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
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
