/*
 * Runs the ordering of one newspaper issue from the UI and reports the outcome to listeners.
 * confirmOrder fetches the subscription status of the chosen service on a background thread,
 * picking a service with fillServices first if none is set. onOrderComplete then proceeds, asks
 * about trial credits, reports an inactive subscription or offers a retry. processOrder requests
 * the issue, and onProcessOrderComplete branches on the server's "result" and
 * "request-access-result" codes into success, payment options, purchase confirmation, end-of-trial
 * or error dialogs. The Result in mResult carries the order parameters through every step, and
 * mProcessing blocks a second order until a path clears it. Call setIssue before confirmOrder.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.iap.IapData;
import com.evsanor.pressreader.android.registration.NotValidCCException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

// Helper class to simplify order processing
public class OrderHelper {
    /**
     * Log tag for the Logger error entries written in onProcessOrderComplete.
     */
    protected static final String TAG = "OrderHelper";

    /**
     * Mutable holder for one order's parameters: cid, issue date and supplements flag, plus the
     * service and its status. setIssue fills the cid, date and service, fillServices may pick the
     * service and status, and the request methods read all of it.
     */
    public static class Result {
        public Result() {
        }

        /**
         * Issue code. setIssue(String, Service) takes it from the first four characters of the
         * issue id, and fillServices builds the saved-preference key "Order-PreferService-" + cid
         * from it.
         */
        private String mCid;
        private IssueDateInfo mSelectedDate;

        public String getCid() {
            return mCid;
        }

        public void setCid(String cid) {
            this.mCid = cid;
        }

        public IssueDateInfo getSelectedDate() {
            return mSelectedDate;
        }

        public void setSelectedDate(IssueDateInfo selectedDate) {
            this.mSelectedDate = selectedDate;
        }

        private boolean mIsSubscription;

        public boolean isSubscription() {
            return mIsSubscription;
        }

        public void setSubscription(boolean isSubscription) {
            this.mIsSubscription = isSubscription;
        }

        /**
         * Passed unchanged to both PRRequests.requestIssue and
         * PRRequests.requestConfirmedBackIssue.
         */
        private boolean mIncludeSupplements;

        public boolean isIncludeSupplements() {
            return mIncludeSupplements;
        }

        public void setIncludeSupplements(boolean includeSupplements) {
            this.mIncludeSupplements = includeSupplements;
        }

        private Service mService;

        public void setService(Service service) {
            mService = service;
        }

        public Service getService() {
            return mService;
        }

        /**
         * Status of the chosen service, set only together with it in fillServices.
         * onProcessOrderComplete reads its subscription plan id before opening payment options.
         */
        private UserSubscriptionStatus mAccount;

        public void setStatus(UserSubscriptionStatus account) {
            mAccount = account;
        }

        public UserSubscriptionStatus getStatus() {
            return mAccount;
        }
    }

    /**
     * Either a fresh Result or one passed in by the caller. In the second case the object is
     * shared, so later changes the caller makes to it are seen by this helper.
     */
    protected final Result mResult;
    protected OnOrderCompleteListener mOnOrderCompleteListener;
    protected OnAuthorizationListener mOnAuthorizationListener;
    /**
     * Re-entry guard. confirmOrder sets it and returns early while it is set. The cancel and error
     * paths clear it. onProcessOrderComplete shows its error dialog only when the flag has been
     * cleared, so paths that leave it set show no error.
     */
    protected boolean mProcessing;
    /**
     * Optional in-app purchase data, forwarded only to PRRequests.requestIssue; it stays null
     * unless setIssueData... setIapData is called.
     */
    protected IapData mIapData;

    /**
     * Host for every dialog and started activity, and the target of the isFinishing checks.
     * Callbacks read the field when they run, so after setActivity they use the new activity.
     */
    protected Activity mActivity;

    public OrderHelper(@NonNull Activity activity) {
        this.mActivity = activity;
        this.mResult = new Result();
    }

    public OrderHelper(@NonNull Activity activity, @NonNull Result settings) {
        this.mActivity = activity;
        this.mResult = settings;
    }

    public void setIapData(IapData mIapData){
        this.mIapData = mIapData;
    }

    /**
     * Splits a packed issue id: characters 0–3 are the cid and characters 4–11 a date in yyyyMMdd
     * form; anything after index 12 is ignored. An id shorter than 12 characters makes substring
     * throw StringIndexOutOfBoundsException rather than the IllegalArgumentException below.
     * SimpleDateFormat is lenient by default, so an out-of-range month or day rolls into a
     * neighbouring value instead of failing.
     */
    public void setIssue(@NonNull String issue, @NonNull Service accounts) {
        String cid = issue.substring(0, 4);
        Date issueDate;
        try {
            issueDate = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(issue.substring(4, 12));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid issue format");
        }
        this.mResult.setCid(cid);
        this.mResult.setSelectedDate(new IssueDateInfo(issueDate));
        this.mResult.setService(accounts);
    }

    /**
     * Same as the parsing overload, but takes the cid and date directly; the date is wrapped in
     * IssueDateInfo without any check.
     */
    public void setIssue(String cid, Date issueDate, Service service) {
        this.mResult.setCid(cid);
        this.mResult.setSelectedDate(new IssueDateInfo(issueDate));
        this.mResult.setService(service);
    }

    public void setActivity(@NonNull Activity activity) {
        this.mActivity = activity;
    }

    public void setOrderCompleteListener(OnOrderCompleteListener listener) {
        this.mOnOrderCompleteListener = listener;
    }

    public void setAuthorizationListener(OnAuthorizationListener listener) {
        this.mOnAuthorizationListener = listener;
    }

    /**
     * Passes no Newspaper, so no service is picked automatically; the service must already be in
     * mResult. The retry button in onOrderComplete uses this overload.
     */
    public void confirmOrder() {
        confirmOrder(null);
    }

    /**
     * Entry point of an order. Ignored while another order is in progress or the activity is
     * finishing. Shows a progress dialog, gets the subscription status off the UI thread and
     * passes it, together with the current hotzone status, to onOrderComplete.
     */
    @UiThread
    public void confirmOrder(final Newspaper paper) {
        if (mProcessing || mActivity.isFinishing()) {
            return;
        }
        mProcessing = true;
        final android.app.ProgressDialog dlg = GApp.sInstance.getUserNotification().showProgressDialog(mActivity, GApp.sInstance.getText(R.string.dlg_processing));

        new AsyncTask<Void, Void, UserSubscriptionStatus>() {
            @Override
            protected UserSubscriptionStatus doInBackground(Void... params) {
                // A service is picked only when none was set and a paper is given. When the paper
                // has exactly one service, that service is passed as the preferred one; otherwise
                // fillServices chooses by its own rules. The local lists are thrown away; only the
                // choice written into mResult is kept.
                if (mResult.getService() == null && paper != null) {
                    List<Service> accounts = new ArrayList<>();
                    SparseArray<UserSubscriptionStatus> statusList = new SparseArray<>();
                    fillServices(paper, paper.getServices().size() == 1 ? paper.getServices().get(0) : null, accounts, statusList, mResult);
                }
                // Runs even when no service could be chosen. A null status, or a null service,
                // sends onOrderComplete to its retry dialog.
                return PRRequests.getSubscriptionStatus(mResult.getService());
            }

            @UiThread
            protected void onPostExecute(UserSubscriptionStatus status) {
                // The progress dialog is dismissed only while the activity is alive. The catch
                // absorbs exceptions from dismissing a dialog whose window has already gone, so
                // the order still continues.
                try {
                    if (!mActivity.isFinishing()) {
                        dlg.dismiss();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The hotzone status is read here on the UI thread, after the request has
                // finished, not when the order started.
                onOrderComplete(status, GApp.sInstance.getHotzoneController().getLastStatus());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Decides what follows the status check. A free newspaper is ordered at once. A paid trial
     * with credits left may get a confirmation dialog. A non-trial inactive subscription gets a
     * notice. Everything else is ordered. A missing status or service gets an error dialog with a
     * retry option.
     */
    @UiThread
    protected void onOrderComplete(final UserSubscriptionStatus status, HotzoneController.Status hotzoneStatus) {
        // One-shot guard shared by the buttons of whichever dialog is shown, so that only the
        // first click acts. It is wrapped so the anonymous listeners can write to it.
        final NDWrapper<Boolean> flag = new NDWrapper<>(Boolean.valueOf(false));
        boolean isFree = false;
        // Free status comes from the newspaper provider, looked up by service id and cid; an
        // unknown newspaper counts as not free.
        if (mResult != null && mResult.getService() != null) {
            Newspaper newspaper = GApp.sInstance.getNewspaperProvider()
                    .getNewspaper(mResult.getService().getId(), mResult.getCid());
            if (newspaper != null && newspaper.isFree()) {
                isFree = true;
            }
        }
        if (status != null && mResult.getService() != null) {
            if (isFree) {
                processOrder();
            } else if (status.getRemainigCredits() > 0 && status.isTrial() && !status.isFreeTrial() && hotzoneStatus != HotzoneController.Status.Active && GApp.sInstance.getAppConfiguration().isShowTrialAlert()) {
                // Two label–value rows, plan and remaining credits, with tabs between the columns
                // and a blank line between the rows.
                String textBuilder = GApp.sInstance.getString(R.string.subscription_plan) + "\t\t" + GApp.sInstance.getString(R.string.trial_subscription) + "\n\n" +
                        GApp.sInstance.getString(R.string.remaining_credits) + "\t\t" + GApp.sInstance.getString(R.string.remaining_credits_format, status.getRemainigCredits());
                // If the activity is finishing, no dialog is shown and nothing else happens on
                // this path.
                if (!mActivity.isFinishing()) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(GApp.sInstance.getString(R.string.account_status))
                            .setMessage(textBuilder)
                            .setCancelable(true)
                            .setPositiveButton(GApp.sInstance.getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (!flag.value) {
                                        flag.value = true;
                                        dialog.dismiss();
                                        processOrder();
                                    }
                                }
                            })
                            .setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (!flag.value) {
                                        flag.value = true;
                                        dialog.dismiss();
                                        // Cancelling ends the order as failed and clears the
                                        // guard, so a new confirmOrder can start.
                                        mProcessing = false;
                                        if (mOnOrderCompleteListener != null) {
                                            mOnOrderCompleteListener.onOrderComplete(false);
                                        }
                                    }
                                }
                            })
                            .show();
                }
            } else if (checkInactiveSubscription(status) && !status.isTrial()) {
                handleInactiveSubscription(flag, status);
            } else {
                processOrder();
            }
        } else {
            // Reached when the status request returned null or no service is known.
            if (!mActivity.isFinishing()) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.error_dialog_title)
                        .setMessage(R.string.error_contacting_server)
                        .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            @UiThread
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (!flag.value) {
                                    flag.value = true;

                                    if (!mActivity.isFinishing()) {
                                        dialog.dismiss();
                                        // The guard must be cleared before confirmOrder runs, or
                                        // its early return would block the retry. The retry passes
                                        // no paper, so it reuses the service already in mResult;
                                        // if that is still null, the same dialog comes back.
                                        mProcessing = false;
                                        confirmOrder();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @UiThread
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (!flag.value) {
                                    flag.value = true;

                                    if (!mActivity.isFinishing()) {
                                        dialog.dismiss();
                                        mProcessing = false;

                                        if (mOnOrderCompleteListener != null) {
                                            mOnOrderCompleteListener.onOrderComplete(false);
                                        }
                                    }
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Status code 1 counts as active and every other value as inactive. It is protected so the
     * rule can be overridden.
     */
    protected boolean checkInactiveSubscription(final UserSubscriptionStatus status) {
        return status.getSubscriptionStatus() != 1;
    }

    /**
     * Informs the user and ends the order as failed when OK is tapped. The flag passed in is the
     * one created in onOrderComplete.
     */
    protected void handleInactiveSubscription(final NDWrapper<Boolean> flag, final UserSubscriptionStatus account) {
        if (!mActivity.isFinishing()) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(GApp.sInstance.getString(R.string.account_status))
                    .setMessage(GApp.sInstance.getString(R.string.dlg_inactive_subscription))
                    .setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @UiThread
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!flag.value) {
                                flag.value = true;

                                if (!mActivity.isFinishing()) {
                                    dialog.dismiss();
                                    mProcessing = false;

                                    if (mOnOrderCompleteListener != null) {
                                        mOnOrderCompleteListener.onOrderComplete(false);
                                    }
                                }
                            }
                        }
                    }).show();
        }
    }


    /**
     * Shows an error message, and tapping OK reports failure to the listener. It does not touch
     * mProcessing or check isFinishing; its caller in onProcessOrderComplete clears the guard and
     * checks the activity first.
     */
    @UiThread
    protected void orderCompleteError(String error, boolean updateBillingInfo) {
        new AlertDialog.Builder(mActivity)
                .setTitle(GApp.sInstance.getString(R.string.error_dialog_title))
                .setMessage(error)
                .setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (mOnOrderCompleteListener != null) {
                            mOnOrderCompleteListener.onOrderComplete(false);
                        }
                    }
                }).show();
    }

    /**
     * Second network step: requests the issue with the parameters in mResult and hands the
     * response, or the captured exception, to onProcessOrderComplete. It assumes the cid, date and
     * service are already set.
     */
    @UiThread
    protected void processOrder() {
        final android.app.ProgressDialog dlg = GApp.sInstance.getUserNotification().showProgressDialog(mActivity, GApp.sInstance.getText(R.string.dlg_processing));

        new AsyncTask<Void, Void, GetIssuesResponse>() {
            // Holds a ResponseException raised in the background so onPostExecute can pass it on;
            // it stays null for every other failure.
            public HttpRequestHelper.ResponseException mException;

            @Override
            protected GetIssuesResponse doInBackground(Void... params) {
                GetIssuesResponse getIssuesResponse = null;
                try {
                    getIssuesResponse = PRRequests.requestIssue(mResult.getCid(),
                            mResult.getSelectedDate().date, mResult.isIncludeSupplements(), mResult.getService(), mIapData);

                    // Result "0" only refreshes the library messages for the service. Any other
                    // result gets the newspaper title added under "issue-title", or an empty
                    // string if the newspaper is unknown, so later screens that receive this
                    // response can show it.
                    String result = getIssuesResponse.getResponseInfo().get("result");
                    if ("0".equals(result)) {
                        GApp.sInstance.getMyLibraryCatalog().getMessages(mResult.getService());
                    } else {
                        Newspaper newspaper = GApp.sInstance.getNewspaperProvider().getNewspaper(mResult.getService().getId(), mResult.getCid());
                        getIssuesResponse.getResponseInfo().put("issue-title", newspaper != null ? newspaper.getTitle() : "");
                    }
                } catch (HttpRequestHelper.ResponseException e) {
                    mException = e;
                    getIssuesResponse = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    getIssuesResponse = null;
                }

                return getIssuesResponse;
            }

            @UiThread
            protected void onPostExecute(GetIssuesResponse getIssuesResponse) {
                try {
                    if (!mActivity.isFinishing()) {
                        dlg.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When the activity is finishing, onProcessOrderComplete is skipped and
                // mProcessing keeps its value.
                if (!mActivity.isFinishing()) {
                    onProcessOrderComplete(getIssuesResponse, mException);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Device accounts, or no service at all, go to the end-of-trial flow instead. Other accounts
     * must confirm the charge in a non-cancelable dialog; confirming runs
     * processAdditionalPurchase, and cancelling ends the order as failed.
     */
    protected void showPurchaseConfirmationRequiredDialog(String message, final GetIssuesResponse getIssuesResponse) {
        if (mResult.getService() == null || mResult.getService().isDeviceAccount()) {
            showEndOfTrialDialog(getIssuesResponse);
        } else {
            final NDWrapper<Boolean> flag = new NDWrapper<>(Boolean.valueOf(false));
            if (!mActivity.isFinishing()) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(GApp.sInstance.getString(R.string.confirmation))
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(GApp.sInstance.getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The isFinishing check sits inside the click handler too, because
                                // the activity can start finishing while the dialog is open.
                                if (!flag.value && !mActivity.isFinishing()) {
                                    flag.value = true;
                                    dialog.dismiss();
                                    processAdditionalPurchase();
                                }
                            }
                        })
                        .setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (!flag.value && !mActivity.isFinishing()) {
                                    flag.value = true;
                                    dialog.dismiss();
                                    mProcessing = false;
                                    if (mOnOrderCompleteListener != null) {
                                        mOnOrderCompleteListener.onOrderComplete(false);
                                    }
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Without Smart Edition, ends the order as failed and opens the payment options screen for the
     * response. With it, shows an account-status dialog whose buttons depend on configuration:
     * sign in and sign up, install the full version, or cancel only. Each handler except install
     * reports failure to the listener.
     */
    @UiThread
    private void showEndOfTrialDialog(final GetIssuesResponse response) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }

        GApp app = GApp.sInstance;
        if (!app.getAppConfiguration().isSmartEdition()) {
            mProcessing = false;
            if (mOnOrderCompleteListener != null) {
                mOnOrderCompleteListener.onOrderComplete(false);
            }
            // The listener is notified before the payment screen starts, so it sees the failed
            // result first.
            mActivity.startActivity(app.getPageController().getPaymentOptions(response));
        } else {
            final NDWrapper<Boolean> flag = new NDWrapper<>(Boolean.valueOf(false));
            String part1 = app.getString(R.string.authorization_text, GApp.sInstance.getAppConfiguration().getVisibleServiceName());
            SpannableString s1 = new SpannableString(part1);
            Linkify.addLinks(s1, Linkify.ALL);

            AlertDialog.Builder endTrialBuilder = new AlertDialog.Builder(mActivity)
                    .setTitle(app.getString(R.string.account_status))
                    .setMessage(Html.fromHtml(s1.toString().replace("\n", "<br>")))
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (!flag.value) {
                                flag.value = true;
                                dialog.dismiss();

                                if (mOnOrderCompleteListener != null) {
                                    mOnOrderCompleteListener.onOrderComplete(false);
                                }
                            }
                        }
                    });

            // Sign in is offered whenever the configuration allows adding accounts, and sign up
            // only when registration is not hidden. The order listener gets false before the
            // authorization listener is asked to authorize or register with the same response.
            if (app.getAppConfiguration().isSdkAllowAddAccount()) {
                endTrialBuilder.setPositiveButton(R.string.sing_in, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!flag.value) {
                            flag.value = true;
                            dialog.dismiss();

                            if (mOnOrderCompleteListener != null) {
                                mOnOrderCompleteListener.onOrderComplete(false);
                            }

                            if (mOnAuthorizationListener != null) {
                                mOnAuthorizationListener.onAuthorize(response);
                            }
                        }
                    }
                });

                if (!app.getAppConfiguration().isHideRegister()) {
                    endTrialBuilder.setNegativeButton(R.string.sign_up, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (!flag.value) {
                                flag.value = true;
                                dialog.dismiss();

                                if (mOnOrderCompleteListener != null) {
                                    mOnOrderCompleteListener.onOrderComplete(false);
                                }

                                if (mOnAuthorizationListener != null) {
                                    mOnAuthorizationListener.onRegister(response);
                                }
                            }
                        }
                    });
                }
            } else if (!app.getAppConfiguration().isSdkDisableSuggestInstallPressReader()) {
                // Unlike the other buttons, this one neither sets the one-shot flag nor notifies
                // the order listener; it only opens the link from install_fullversion_link.
                endTrialBuilder.setPositiveButton(R.string.install_fullversion, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!mActivity.isFinishing()) {
                            dialog.dismiss();
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse(mActivity.getString(R.string.install_fullversion_link)));
                            mActivity.startActivity(goToMarket);
                        }
                    }
                });

                endTrialBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!flag.value) {
                            flag.value = true;
                            dialog.dismiss();

                            if (mOnOrderCompleteListener != null) {
                                mOnOrderCompleteListener.onOrderComplete(false);
                            }
                        }
                    }
                });
            } else {
                endTrialBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!flag.value) {
                            flag.value = true;
                            dialog.dismiss();

                            if (mOnOrderCompleteListener != null) {
                                mOnOrderCompleteListener.onOrderComplete(false);
                            }
                        }
                    }
                });
            }
            if (!mActivity.isFinishing()) {
                ((TextView) endTrialBuilder.show().findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Third network step, run after the user confirms a charge: asks the server to grant the issue
     * with confirmation. On success the library messages are refreshed. On failure an error dialog
     * is shown. Either way the guard is cleared and the listener gets the outcome.
     */
    public void processAdditionalPurchase() {
        new AsyncTask<Void, Void, Boolean>() {
            // Starts as the generic error text. It is passed to the request as a wrapper, so the
            // request can set its own text; whatever value it holds afterwards is shown when the
            // request returns false without throwing.
            private final NDWrapper<String> message = new NDWrapper<>(GApp.sInstance.getString(R.string.error_cannot_process_purchase));
            private boolean mUpdateCCRequired;
            private ProgressDialog progressBar;
            private Throwable error;

            @UiThread
            @Override
            protected void onPreExecute() {
                progressBar = GApp.sInstance.getUserNotification().showProgressDialog(mActivity, GApp.sInstance.getText(R.string.dlg_processing));
                progressBar.show();
            }

            @WorkerThread
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                try {
                    result = requestConfirmedBackIssues(message);
                    if (result) {
                        GApp.sInstance.getMyLibraryCatalog().getMessages(mResult.getService());
                    }
                } catch (NotValidCCException e) {
                    // A NotValidCCException is recorded separately from other failures, and that
                    // flag is passed on to handleAdditionalPurchaseError.
                    mUpdateCCRequired = true;
                    error = e;
                    result = false;
                } catch (Throwable e) {
                    e.printStackTrace();
                    error = e;
                    result = false;
                }
                return result;
            }

            @UiThread
            @Override
            protected void onPostExecute(Boolean success) {
                // Cleared before anything else, on success and failure alike, so a new order can
                // start even if the activity has gone.
                mProcessing = false;
                try {
                    if (mActivity != null && !mActivity.isFinishing()) {
                        progressBar.dismiss();
                    }
                } catch (IllegalArgumentException ignored) {
                }
                if (!success && mActivity != null && !mActivity.isFinishing()) {
                    handleAdditionalPurchaseError(error, message.value, mUpdateCCRequired);
                }
                // The listener is called for both outcomes, but only while the activity is alive;
                // after a failure it runs right after the error dialog is shown.
                if (mOnOrderCompleteListener != null && mActivity != null && !mActivity.isFinishing()) {
                    mOnOrderCompleteListener.onOrderComplete(success);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Blocking request, so it runs only on a worker thread. It is protected so the confirmed
     * purchase can be sent another way, and it must return true only when the issue was granted.
     */
    @WorkerThread
    protected boolean requestConfirmedBackIssues(NDWrapper<String> message) {
        return PRRequests.requestConfirmedBackIssue(mResult.getCid(),
                mResult.getSelectedDate().date, mResult.isIncludeSupplements(), message, mResult.getService());
    }

    /**
     * With no exception, the server's or default message is shown. With any exception, including a
     * rejected card, the generic "contact server, retry" text is shown instead.
     */
    @UiThread
    protected void handleAdditionalPurchaseError(Throwable t, String message, boolean notValidCCExceptions) {
        if (t == null) {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.btn_ok, null)
                    .show();
            return;
        } else {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(R.string.error_contacting_server_retry)
                    .setPositiveButton(R.string.btn_ok, null)
                    .show();
        }
    }

    /**
     * Maps the issue response onto the next step. Branches that return early own what happens
     * next: a dialog, payment options or updateSubscriptions. Branches that fall through reach the
     * final check, which shows errorString only if mProcessing was cleared. Success paths leave
     * mProcessing unchanged, so they show no error. errorString starts as the generic ordering
     * error, and specific codes replace it.
     */
    @UiThread
    protected void onProcessOrderComplete(GetIssuesResponse getIssuesResponse, HttpRequestHelper.ResponseException mException) {
        HashMap<String, String> response = null;
        if (getIssuesResponse != null) {
            response = getIssuesResponse.getResponseInfo();
        }
        Service service = mResult.getService();
        boolean updateBillingInfo = false;
        String errorString = GApp.sInstance.getString(R.string.error_ordering_issue);
        final AppConfiguration config = GApp.sInstance.getAppConfiguration();
        // A transport-level ResponseException with no response takes priority, and its message is
        // shown as the error.
        if (response == null && mException != null) {
            errorString = mException.getMessage();
            mProcessing = false;
        } else if (response != null && response.get("result") != null) {
            // Result "10". Device accounts, or no service, get the end-of-trial flow. Smart
            // Edition asks for purchase confirmation with the server's formatted price, or hands
            // over to updateSubscriptions when bundles are supported. Other editions end the order
            // as failed and open payment options.
            if (response.get("result").equals("10")) {
                if (service == null || service.isDeviceAccount()) {
                    showEndOfTrialDialog(getIssuesResponse);
                    return;
                }

                if (config.isSmartEdition()) {
                    if (isBundlesSupport()) {
                        updateSubscriptions();
                        return;
                    }
                    showPurchaseConfirmationRequiredDialog(
                            String.format(GApp.sInstance.getString(R.string.dlg_confirm_issue_purchase), response.get("price-formatted")),
                            getIssuesResponse);
                    return;
                } else {
                    // Payment options receive the plan id of the status chosen by fillServices, or
                    // an empty string when no status was stored, for example when the service was
                    // set with setIssue.
                    getIssuesResponse.setSubscriptionPlanId(mResult.getStatus() != null ? mResult.getStatus().getSubscriptionPlanId() : "");
                    if (mOnOrderCompleteListener != null) {
                        mOnOrderCompleteListener.onOrderComplete(false);
                    }
                    mProcessing = false;
                    mActivity.startActivity(GApp.sInstance.getPageController().getPaymentOptions(getIssuesResponse));
                    return;
                }

            } else if (response.get("result").equals("3")) {
                if (isBundlesSupport()) {
                    updateSubscriptions();
                    return;
                } else {
                    if (response.get("price") != null) {
                        mProcessing = false;
                        if (mOnOrderCompleteListener != null) {
                            mOnOrderCompleteListener.onOrderComplete(false);
                        }
                        mActivity.startActivity(GApp.sInstance.getPageController().getPaymentOptions(getIssuesResponse));
                        return;
                    } else {
                        mProcessing = false;
                    }
                }
            } else if (!response.get("result").equals("7")) {
                // Iterating over a copy lets the matched command be removed from the shared list
                // without a ConcurrentModificationException.
                List<HttpRequestHelper.NDCommand> commands = new LinkedList<>(HttpRequestHelper.getCommands());
                boolean dealyed = false;
                for (HttpRequestHelper.NDCommand cmd : commands) {
                    if (cmd.Name == HttpRequestHelper.NDCommand.Type.Alert) {
                        dealyed = true;
                        if (!mActivity.isFinishing()) {
                            new AlertDialog.Builder(mActivity)
                                    .setMessage(cmd.Data)
                                    .setCancelable(true)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialogInterface) {
                                            if (mOnOrderCompleteListener != null) {
                                                mOnOrderCompleteListener.onOrderComplete(true);
                                            }
                                        }
                                    })
                                    .setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (mOnOrderCompleteListener != null) {
                                                mOnOrderCompleteListener.onOrderComplete(true);
                                            }
                                        }
                                    })
                                    .show();
                        }
                        // The command is removed even if the activity was finishing and no dialog
                        // was shown; in that case the listener is not called on this path.
                        HttpRequestHelper.getCommands().remove(cmd);
                        break;
                    }
                }

                if (!dealyed) {
                    if (mOnOrderCompleteListener != null) {
                        mOnOrderCompleteListener.onOrderComplete(true);
                    }
                }
            } else {
                // Result "7" carries a request-access code. This line assumes a service is set,
                // and device accounts go to the end-of-trial flow.
                if (mResult.getService().isDeviceAccount()) {
                    showEndOfTrialDialog(getIssuesResponse);
                    return;
                } else {
                    String res = response.get("request-access-result");

                    // A missing access code is logged. It leads to updateSubscriptions only when
                    // bundles are supported and the description is "SubscriptionNotValid";
                    // otherwise the generic ordering error is shown.
                    if (res == null) {
                        Logger.sInstance.e(TAG, "Unable to get request-access-result for " + mResult.getCid() + " " + mResult.getSelectedDate());
                        mProcessing = false;

                        String resultDescription = response.get("result-description");
                        if (isBundlesSupport() && "SubscriptionNotValid".equals(resultDescription)) {
                            updateSubscriptions();
                            return;
                        }
                    } else if (res.equals("102")) {
                        errorString = GApp.sInstance.getString(R.string.error_request_access_result_102);
                        // Code "102" shows the billing error message and marks updateBillingInfo
                        // for orderCompleteError.
                        updateBillingInfo = true;
                        mProcessing = false;
                    } else if (res.equals("202") && isBundlesSupport()) {
                        updateSubscriptions();
                        return;
                    } else if (res.equals("103")) { // Confirmation required
                        if (response.get("price") != null) {
                            String formattedPrice = response.get("price-formatted");
                            if (formattedPrice == null) {
                                // Fallback when the server sent no formatted price: a raw price of
                                // "4.5" becomes "4.50". It uses the default locale, so the decimal
                                // separator may be a comma. A non-numeric price makes parseFloat
                                // throw here.
                                formattedPrice = String.format("%.2f", Float.parseFloat(response.get("price")));
                            }
                            showPurchaseConfirmationRequiredDialog(
                                    String.format(GApp.sInstance.getString(R.string.dlg_confirm_archived_issue_purchase), formattedPrice),
                                    getIssuesResponse);

                            return;
                        } else {
                            mProcessing = false;
                        }
                    } else {
                        Logger.sInstance.e(TAG, "Request-access-result " + res + " when retrieving " + mResult.getCid() + " " + mResult.getSelectedDate());
                        mProcessing = false;
                        // Any other code starts with the server's full description if present; the
                        // known codes below then replace it with local strings.
                        if (response.containsKey("result-full-description")) {
                            errorString = response.get("result-full-description");
                        }

                        if (res.equals("401")) {
                            errorString = GApp.sInstance.getString(R.string.error_request_access_result_401);
                        } else if (res.equals("410")) {
                            errorString = GApp.sInstance.getString(R.string.error_request_access_result_410);
                        } else if (res.equals("411")) {
                            errorString = GApp.sInstance.getString(R.string.error_request_access_result_411);
                        } else if (res.equals("420")) {
                            errorString = GApp.sInstance.getString(R.string.error_request_access_result_420);
                        } else if (res.equals("450")) {
                            errorString = GApp.sInstance.getString(R.string.error_request_access_result_450);
                        } else if (res.equals("451")) {
                            errorString = GApp.sInstance.getString(R.string.error_request_access_result_451);
                        }
                    }
                }
            }
        } else {
            // Reached when the response exists but has no "result", or when the request failed
            // without a ResponseException.
            Logger.sInstance.e(TAG, "Unable to retrieve issue " + mResult.getCid() + " " + mResult.getSelectedDate());
            mProcessing = false;
        }

        // Shows the error only for branches that cleared the guard and only while the activity is
        // alive.
        if (!mProcessing && !mActivity.isFinishing()) {
            orderCompleteError(errorString, updateBillingInfo);
        }
    }

    /**
     * Hook that is off by default, so every bundle branch in onProcessOrderComplete is skipped.
     * Overriding it to return true sends those cases to updateSubscriptions.
     */
    protected boolean isBundlesSupport(){
        return false;
    }

    /**
     * Empty hook. The branches that call it return right after, without clearing mProcessing or
     * notifying the listener, so an override must finish the order itself.
     */
    protected void updateSubscriptions() {
    }

    /**
     * Chooses the service for an order and fills validServices and statusList with every
     * reachable, valid service that returned a status. It makes blocking status requests, so it
     * runs only off the UI thread. The preferred service is tried first. Next comes the id saved
     * under "Order-PreferService-" + cid. Then a non-primary service with at least
     * getIssueBalanceAlert credits. Then the primary service, if the hotzone is active or it has
     * enough credits. Then availableWithIssueBalance. Finally the first valid service. Example
     * with a threshold of 3 and services A (primary, 1 credit), B (2) and C (0), in that order,
     * and no hotzone: A becomes primary, B and then C overwrite availableWithIssueBalance, so C is
     * chosen.
     */
    public static void fillServices(Newspaper newspaper, Service preferService, List<Service> validServices,
                                    SparseArray<UserSubscriptionStatus> statusList, Result result) {
        List<Service> accounts = newspaper.getAvailableServices();
        // With no available services, result is left untouched, so a caller whose service was null
        // still has a null service.
        if (accounts.isEmpty()) {
            return;
        }

        for (Service a : accounts) {
            // The preferred service is matched by identity, so it must be the same object as the
            // one in getAvailableServices. If its status request fails, the full search below runs
            // instead.
            if (a == preferService && GApp.sInstance.getServiceReachability().isReachable(a) && a.isValid()) {
                UserSubscriptionStatus status = PRRequests.getSubscriptionStatus(a);
                if (status == null) {
                    continue;
                }

                validServices.add(a);

                // Statuses are keyed by the id cast to int, so ids beyond the int range are
                // truncated and can collide.
                statusList.append((int) a.getId(), status);
                result.setService(a);
                result.setStatus(status);
                break;
            }
        }

        if (result.getService() == null) {
            // Saved per cid; -1 is the default when nothing is stored, and only positive ids count
            // as a match.
            long preferServiceId = GApp.sInstance.getUserSettings().getCustom().getLong("Order-PreferService-" + result.getCid(), -1);

            Service primary = null;
            Service availableWithIssueBalance = null;
            for (Service a : accounts) {
                if (GApp.sInstance.getServiceReachability().isReachable(a) && a.isValid()) {
                    UserSubscriptionStatus status = PRRequests.getSubscriptionStatus(a);
                    if (status == null) {
                        continue;
                    }

                    validServices.add(a);

                    statusList.append((int) a.getId(), status);
                    // A match with the saved id wins even over a credit-rich service picked
                    // earlier in the loop, because this branch does not check whether result
                    // already holds a service.
                    if (preferServiceId > 0 && preferServiceId == a.getId()) {
                        result.setService(a);
                        result.setStatus(status);
                    } else if (a.isPrimary()) {
                        primary = a;
                    } else if (status.getRemainigCredits() >= GApp.sInstance.getAppConfiguration().getIssueBalanceAlert()
                            && result.getService() == null) {
                        result.setService(a);
                        result.setStatus(status);
                    } else {
                        availableWithIssueBalance = a;
                    }
                }
            }

            if (result.getService() == null) {
                if (primary != null &&
                        (GApp.sInstance.getHotzoneController().getLastStatus() == HotzoneController.Status.Active
                                || statusList.get((int) primary.getId()).getRemainigCredits() >= GApp.sInstance.getAppConfiguration().getIssueBalanceAlert())) {
                    result.setService(primary);
                    result.setStatus(statusList.get((int) primary.getId()));
                } else if (availableWithIssueBalance != null) {
                    result.setService(availableWithIssueBalance);
                    result.setStatus(statusList.get((int) availableWithIssueBalance.getId()));
                } else if (validServices.size() > 0) {
                    result.setService(validServices.get(0));
                    result.setStatus(statusList.get((int) validServices.get(0).getId()));
                }
            }
        }
    }

    /**
     * Called from the Smart Edition end-of-trial dialog when sign in or sign up is tapped, after
     * the order listener has already received false, with the issue response that led there.
     */
    public interface OnAuthorizationListener {
        void onAuthorize(GetIssuesResponse response);

        void onRegister(GetIssuesResponse response);
    }

    /**
     * Receives true on the success paths, including after a server alert is dismissed, and false
     * on cancel and error paths.
     */
    public interface OnOrderCompleteListener {
        void onOrderComplete(boolean orderCompletedSuccessfully);
    }
}
