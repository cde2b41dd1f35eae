/*
 * Adapts the core order flow for this edition. It takes bundle support from the app configuration,
 * shows billing and inactive-subscription dialogs, and adds a PressPlus metering step before an
 * order is processed. processOrder first asks PressPlus to tick content built from the selected
 * newspaper and date, registering this helper as a PressPlus listener. When the tick result
 * arrives, the helper unregisters. It then either resumes the inherited processOrder on the UI
 * thread or reports an incomplete order. The inherited mProcessing, mResult, mActivity and
 * mOnOrderCompleteListener drive every branch. Abort paths clear mProcessing and call
 * onOrderComplete(false) when a listener is set.
 */
package com.evsanor.pressreader.android.se.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.UserSubscriptionStatus;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.hc.R;
import com.evsanor.pressreader.android.se.AppConfigurationSE;
import com.evsanor.pressreader.android.se.BundleActivity;
import com.evsanor.pressreader.android.se.GApp;
import com.evsanor.pressreader.android.se.PageController;
import com.evsanor.pressreader.android.se.social.PressPlusDelegateImpl;
import com.pressplus.android.PressPlus;
import com.pressplus.android.PressPlusException;

import java.text.SimpleDateFormat;

public class OrderHelper extends com.evsanor.pressreader.android.core.OrderHelper implements
        PressPlusDelegateImpl.OnPressPlusResultListener {
    /**
     * Formats the selected issue date as dot-separated year, month and day, appended directly to
     * the cid to form the PressPlus content id.
     */
    private SimpleDateFormat mPressPlusDateFormat = new SimpleDateFormat("yyyy.MM.dd");

    public OrderHelper(Activity activity) {
        super(activity);
    }

    public OrderHelper(Activity activity, com.evsanor.pressreader.android.core.OrderHelper.Result result) {
        super(activity, result);
    }

    /**
     * The cast holds only while the running app's configuration object is an AppConfigurationSE.
     */
    private AppConfigurationSE getAppConfiguration() {
        return (AppConfigurationSE) GApp.sInstance.getAppConfiguration();
    }

    @Override
    protected boolean isBundlesSupport() {
        return getAppConfiguration().isBundlesSupport();
    }

    /**
     * Ends processing and reports failure first, then offers the bundle screen instead of a
     * subscription update; the order itself is not retried here.
     */
    @Override
    protected void updateSubscriptions() {
        mProcessing = false;
        if (mOnOrderCompleteListener != null)
            mOnOrderCompleteListener.onOrderComplete(false);

        new AlertDialog.Builder(mActivity)
                .setMessage(GApp.sInstance.getString(R.string.dlg_smart_not_in_subscription))
                .setTitle(GApp.sInstance.getString(R.string.account_status))
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(GApp.sInstance.getString(R.string.btn_subscribe), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The bundle screen opens on the top-level title: a regional parent wins,
                        // otherwise the parent cid when it differs from the newspaper's own cid,
                        // otherwise the newspaper itself.
                        Newspaper np = GApp.sInstance.getNewspaperProvider().getNewspaper(mResult.getCid());
                        String parentCid = np.getCid();
                        if (np.getRegionalParentCid() != null) {
                            parentCid = np.getRegionalParentCid();
                        } else if (!np.getParentCid().equals(np.getCid())) {
                            parentCid = np.getParentCid();
                        }

                        Intent intent = new Intent(GApp.sInstance.getApplicationContext(), BundleActivity.class);
                        // The issue date is passed as epoch milliseconds.
                        intent.putExtra("extra_selected_issue_date", mResult.getSelectedDate().date.getTime());
                        intent.putExtra("extra_selected_newspaper_cid", parentCid);
                        mActivity.startActivity(intent);
                    }
                })
                .show();

    }

    @Override
    protected boolean requestConfirmedBackIssues(NDWrapper<String> additionalResultCode) {
        return PRRequests.requestConfirmedBackIssueCcHandle(mResult.getCid(), mResult.getSelectedDate().date, mResult.isIncludeSupplements(), additionalResultCode, mResult.getService());
    }

    /**
     * Only a required card update is handled here; every other error keeps the core handling.
     */
    @Override
    protected void handleAdditionalPurchaseError(Throwable e, String additionalResultCode, boolean updateCCRequired) {
        if (updateCCRequired) {
            updateBillingInfoDialog();
        } else {
            super.handleAdditionalPurchaseError(e, additionalResultCode, updateCCRequired);
        }
    }

    @Override
    protected boolean checkInactiveSubscription(UserSubscriptionStatus userStatus) {
        // Any subscription status other than 1 counts as inactive, but only when bundles are
        // unsupported and the account is not a device account; for example, status 0 with bundles
        // enabled returns false.
        return userStatus.getSubscriptionStatus() != 1
                && !isBundlesSupport() && !mResult.getService().isDeviceAccount();

    }

    @Override
    protected void handleInactiveSubscription(final NDWrapper<Boolean> cancel, final UserSubscriptionStatus status) {
        // The renew dialog appears only when expired-redirect is on and registration is not
        // hidden; otherwise a plain OK dialog explains the inactive subscription.
        if (getAppConfiguration().doExpiredRedirect() && !getAppConfiguration().isHideRegister()) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getString(R.string.error_inactive_subscription))
                    .setMessage(mActivity.getString(R.string.dlg_inactive_subscription_renew))
                    .setPositiveButton(mActivity.getString(R.string.renew), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Marks the check as handled and ends the order before navigating
                            // away.
                            resetCheck(dialog, cancel);

                            final AppConfigurationSE appConfig = getAppConfiguration();
                            // Web registration replaces the update URL; a non-empty URL opens in a
                            // browser, and an empty one opens the in-app account page with the
                            // subscription plan id.
                            String webUrl = appConfig.getUpdateSubscriptionWebUrl().trim();

                            if (appConfig.isWebRegistration())
                                webUrl = appConfig.getRegistrationUrl();

                            if (!webUrl.equals("")) {
                                mActivity.startActivity(
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(webUrl)));

                            } else {
                                Intent accountpayIntent = ((PageController) GApp.sInstance.getPageController()).getUpdateAccount(2);
                                accountpayIntent.putExtra("subscription_plan_id", status.getSubscriptionPlanId());
                                mActivity.startActivity(accountpayIntent);
                            }
                        }
                    })
                    .setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                                DialogInterface dialog, int which) {
                            // Skips the reset when cancel is already true, so the completion
                            // callback is not sent twice.
                            if (!cancel.value)
                                resetCheck(dialog, cancel);
                        }
                    })
                    .show();

        } else {
            // No dialog is shown over a finishing activity.
            if (!mActivity.isFinishing()) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(GApp.sInstance.getString(R.string.error_inactive_subscription))
                        .setMessage(GApp.sInstance.getString(R.string.dlg_inactive_subscription))
                        .setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                // The same once-only guard as resetCheck, written inline.
                                if (!cancel.value) {
                                    cancel.value = true;
                                    if (!mActivity.isFinishing()) {
                                        dialog.dismiss();
                                        mProcessing = false;

                                        if (mOnOrderCompleteListener != null)
                                            mOnOrderCompleteListener.onOrderComplete(false);
                                    }
                                }
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Sets cancel first, so later guards see the check as handled even when the activity is
     * finishing and the dialog and listener are left alone.
     */
    private void resetCheck(DialogInterface dialog, NDWrapper<Boolean> cancel) {
        cancel.value = true;

        if (!mActivity.isFinishing()) {
            dialog.dismiss();
            mProcessing = false;

            if (mOnOrderCompleteListener != null)
                mOnOrderCompleteListener.onOrderComplete(false);
        }
    }

    /**
     * Posted to the UI thread because error handlers can reach it; unlike the other dialogs, it
     * neither clears mProcessing nor notifies the order listener.
     */
    private void updateBillingInfoDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mActivity)
                        .setMessage(GApp.sInstance.getString(R.string.dlg_no_valid_cc_info))
                        .setCancelable(true)
                        .setPositiveButton(GApp.sInstance.getString(R.string.payment_update_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent accountpayIntent = ((PageController) GApp.sInstance.getPageController()).getUpdateAccount(1);
                                // An empty plan id is passed for a card update.
                                accountpayIntent.putExtra("subscription_plan_id", "");
                                mActivity.startActivity(accountpayIntent);
                            }
                        })
                        .setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    protected void orderCompleteError(String extendedMessage, boolean updateBillingInfo) {
        if (updateBillingInfo) {
            updateBillingInfoDialog();
        } else {
            super.orderCompleteError(extendedMessage, updateBillingInfo);
        }
    }

    @Override
    protected void processOrder() {
        // The core order flow runs immediately only when PressPlus is disabled; otherwise it waits
        // for onPressPlusTickResult.
        if (!requestPressPlus()) {
            super.processOrder();
        }
    }

    private boolean requestPressPlus() {
        boolean isRequested = false;
        final AppConfigurationSE appConfig = (AppConfigurationSE) GApp.sInstance.getAppConfiguration();
        if (appConfig.isPressPlusEnabled()) {
            // Registers before the tick so that a result passed to the app's PressPlus listeners
            // reaches this helper; only onPressPlusTickResult removes it again.
            isRequested = true;
            ((GApp) GApp.sInstance).addPressPlusListener(this);
            // The content id is the cid immediately followed by the formatted date.
            PressPlus.GetInstance().tick(mActivity, mResult.getCid() + mPressPlusDateFormat.format(mResult.getSelectedDate().date), appConfig.getPressPlusZoneUuid());
        }
        return isRequested;
    }

    /**
     * Nothing is done when a light box is requested.
     */
    @Override
    public void onLightBoxRequested() {
    }

    @Override
    public void onPressPlusTickResult(String contentId, String zoneId, boolean isContentAccepted) {
        ((GApp) GApp.sInstance).removePressPlusListener(this);
        mProcessing = false;
        if (isContentAccepted) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sets mProcessing again on the UI thread and calls the inherited processOrder
                    // directly, bypassing this class's override so the tick is not requested a
                    // second time.
                    mProcessing = true;
                    OrderHelper.super.processOrder();
                }
            });
        } else if (mOnOrderCompleteListener != null) {
            // Refused by the meter: the order screen is told, as for any order not completed.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnOrderCompleteListener.onOrderComplete(false);
                }
            });
        }
    }

    /**
     * Nothing is done for a failed tick, and the listener registration from requestPressPlus stays
     * in place.
     */
    @Override
    public void onPressPlusTickFailed(String contentId, String zoneId) {
    }

    /**
     * A tick error is likewise ignored, and the registration also stays in place.
     */
    @Override
    public void onPressPlusTickError(String contentId, String zoneId, PressPlusException error) {
    }
}
