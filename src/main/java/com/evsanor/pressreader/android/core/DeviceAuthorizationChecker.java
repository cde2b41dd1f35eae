/*
 * Drives device and user authorization against a service on background AsyncTasks and reports the
 * outcome to an OnAuthorization listener on the UI thread. check() looks up a Service from the
 * primary service or mServerUrl; when none exists it chains into the private authorize(), which
 * may query get-service-info, authorizes the device, then confirms the storage policy and starts
 * catalog loading. Credential login runs in two steps: authorize(..., Bundle) fetches the service
 * names open to the user, handleServices filters them, and authorize(..., String serviceName) logs
 * into one; authorizeByAuthKey is a one-step variant using an activation key. Each started task is
 * stored in mTask so that cancel() can stop the latest one, and the authorization tasks wrap
 * values or exceptions in NDAsyncTaskResult so that errors are sorted out in onPostExecute.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.EndTextElementListener;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Catalog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses fields inherited from BaseChecker (mActivity, mOnDialogDisplayed, mOnNegativeResult,
 * mNegativeResultMessage), so the activity and negative-result settings must be set up through the
 * base class before any check or login starts.
 */
public class DeviceAuthorizationChecker extends BaseChecker {

    /**
     * Id for the activity's managed-dialog API (showDialog/dismissDialog); the hosting activity's
     * onCreateDialog decides what is shown for this id.
     */
    private static final int DLG_PROGRESS = 1;

    /**
     * Reached only through authorized(); while it is null, every authorization outcome is dropped
     * silently.
     */
    private OnAuthorization mOnAuthorization;

    /**
     * When null or empty, check() uses the primary service and authorize() uses the no-argument
     * manager call; when set, it selects the service in check(), is the target of get-service-info
     * and is passed to every manager request.
     */
    private String mServerUrl;

    /**
     * Decides what happens when no service is found and there is no network: true fires
     * mOnDialogDisplayed, false shows the NetworkConnectionChecker failure UI.
     */
    private final boolean showWebDialogOnFailed;

    /**
     * Overwritten by check(), authorize() and each login method, so cancel() only reaches the most
     * recently started task.
     */
    private AsyncTask<Void, Void, ?> mTask = null;

    public DeviceAuthorizationChecker(Activity activity) {
        // Defaults to false, so a missing network shows the NetworkConnectionChecker failure UI
        // instead of calling mOnDialogDisplayed.
        this(activity, false);
    }

    public DeviceAuthorizationChecker(Activity activity, boolean showWebDialogOnFailed) {
        super(activity);
        this.showWebDialogOnFailed = showWebDialogOnFailed;
    }

    public DeviceAuthorizationChecker setAuthorization(OnAuthorization listener) {
        // Returns this so the listener can be chained onto the constructor call.
        mOnAuthorization = listener;
        return this;
    }

    public void setServerUrl(String serverUrl) {
        // The tasks read this field when they run on the background thread, not when they are
        // created, so a change also affects a task that has not reached doInBackground yet.
        mServerUrl = serverUrl;
    }

    @Override
    public void cancel() {
        // With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so none of the
        // result dialogs, catalog loading or listener calls of that task happen; a task that
        // already finished is left alone.
        if (mTask != null && !mTask.isCancelled()) {
            mTask.cancel(true);
        }
    }

    /**
     * Subclass hook; returning true means the subclass has dealt with the missing network, which
     * suppresses both the mOnDialogDisplayed callback and the NetworkConnectionChecker UI.
     */
    protected boolean onNetworkCheckFailed() {
        return false;
    }

    @Override
    public void check() {

        // A new task starts only when there is none or the stored one has FINISHED, so calls made
        // while it is PENDING or RUNNING are ignored; because authorize() also writes mTask, a
        // running authorization blocks check() too.
        if ((this.mTask == null) || ((this.mTask.getStatus() != AsyncTask.Status.PENDING) && (this.mTask.getStatus() != AsyncTask.Status.RUNNING))) {
            this.mTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    Service service = null;
                    // Empty or null URL picks the primary service, otherwise the service
                    // registered for that URL; a found service skips authorization entirely, a
                    // missing one leads to authorize().
                    if (TextUtils.isEmpty(mServerUrl)) {
                        service = ServiceManager.getPrimaryService();
                    } else {
                        service = ServiceManager.getByUrl(mServerUrl);
                    }
                    if (service == null) {
                        // The failure UI appears only with no network and a live activity; if the
                        // network is up, or the activity is finishing, control falls to
                        // authorize() instead.
                        if (!NetworkConnectionManager.isNetworkAvailable() && !mActivity.isFinishing()) {
                            // doInBackground runs on a pool thread, so the hook, dialogs and
                            // NetworkConnectionChecker must be posted to the UI thread.
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!onNetworkCheckFailed()) {
                                        // When not shown as a web-dialog callback, the failure
                                        // goes to a NetworkConnectionChecker whose positive result
                                        // re-enters authorize() and whose negative result and
                                        // message come from this checker's settings.
                                        if (showWebDialogOnFailed) {
                                            if (mOnDialogDisplayed != null) {
                                                mOnDialogDisplayed.onDialogDisplayed();
                                            }
                                        } else {
                                            ((NetworkConnectionChecker) new NetworkConnectionChecker(mActivity).setPositiveResult(new OnPositiveResult() {

                                                @Override
                                                public void onPositiveResult() {
                                                    authorize();
                                                }
                                            }).setNegativeResult(mOnNegativeResult).setNegativeResultMessage(mNegativeResultMessage)).onCheckFailed();
                                        }
                                    }
                                }
                            });
                        } else {
                            // authorize() only builds and executes a new task, which replaces
                            // mTask with the authorization task.
                            authorize();
                        }
                    } else {
                        // A service already exists, so no request is made; the storage policy is
                        // settled on the UI thread and the listener eventually receives false.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                defineStoragePolicy(false);
                            }
                        });
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Filled by the SAX listeners in getServiceInfo; a response lacking an element leaves its
     * field at false or null.
     */
    private static class ServiceInfoResponse {
        public boolean authorization;
        public String mServiceName;
    }

    /**
     * Registers end-text listeners for the servicename and authorizedRequire children before
     * sending, so the fields are filled while the response is parsed and value is complete when
     * sendRequest returns. Only the exact text "1" sets authorization; "0", "true" or an empty
     * body leave it false. Any request or parse failure propagates to the caller.
     */
    private ServiceInfoResponse getServiceInfo() throws Exception {

        final ServiceInfoResponse value = new ServiceInfoResponse();
        HttpRequestHelper helper = new HttpRequestHelper("get-service-info");
        helper.getResponseElement().getChild("servicename").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                value.mServiceName = body;
            }
        });
        helper.getResponseElement().getChild("authorizedRequire").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                value.authorization = "1".equals(body);
            }
        });
        helper.sendRequest(null, mServerUrl);
        return value;
    }

    /**
     * No-op by default; called from authorize() when the server names a service that is not known
     * locally and answers authorizedRequire "1", leaving the next step to a subclass.
     */
    protected void onAuthorizationRedirect(String serverUrl) {
    }

    /**
     * Overridable so that a subclass can supply a different manager; the default is the
     * application-wide instance.
     */
    protected DeviceAuthorizationManager getDeviceAuthorizationManager() {
        return GApp.sInstance.getDeviceAuthorizationManager();
    }

    /* authorize */

    private void authorize() {
        // Device-level authorization without credentials. With a server URL, get-service-info runs
        // first: a servicename matching a local service returns that service at once, pointed at
        // the URL and marked valid. Otherwise the manager authorizes against the URL with the
        // reported or general-info name, unless the server requires authorization for a named
        // service, which ends in a redirect. Without a URL, the manager's no-argument authorize()
        // is used.
        mTask = new AsyncTask<Void, Void, NDAsyncTaskResult<Service>>() {

            // Starts as an empty response so onPostExecute can read authorization even when
            // getServiceInfo is skipped or throws; the same instance is shared by the background
            // and UI steps of this task.
            private ServiceInfoResponse serviceInfoResponse = new ServiceInfoResponse();

            @Override
            protected NDAsyncTaskResult<Service> doInBackground(Void... params) {
                NDAsyncTaskResult<Service> result = null;
                try {
                    if (!TextUtils.isEmpty(mServerUrl)) {
                        try {
                            serviceInfoResponse = getServiceInfo();
                            if (!TextUtils.isEmpty(serviceInfoResponse.mServiceName)) {
                                Service service = ServiceManager.getByName(serviceInfoResponse.mServiceName);
                                if (service != null) {
                                    service.setServerUrl(mServerUrl);
                                    service.setValid(true);
                                    // Cleared so onPostExecute takes the normal success path
                                    // rather than the redirect for a service the app already
                                    // knows.
                                    serviceInfoResponse.authorization = false;
                                    return new NDAsyncTaskResult<>(service);
                                }
                            }
                        } catch (Throwable e) {
                            // Any failure of the service-info request, including Errors, ends with
                            // a null service, which onPostExecute reports with the
                            // device-authorization message rather than the connection one.
                            e.printStackTrace();
                            return new NDAsyncTaskResult<>((Service) null);
                        }
                    }
                    if (TextUtils.isEmpty(mServerUrl)) {
                        result = new NDAsyncTaskResult<>(getDeviceAuthorizationManager().authorize());
                    } else if (TextUtils.isEmpty(serviceInfoResponse.mServiceName) || !serviceInfoResponse.authorization) {
                        String serviceName = TextUtils.isEmpty(serviceInfoResponse.mServiceName) ? GApp.sInstance.getGeneralInfo().getServiceName() : serviceInfoResponse.mServiceName;
                        Service service = getDeviceAuthorizationManager().authorize(mServerUrl, serviceName);
                        result = new NDAsyncTaskResult<>(service);
                    } else {
                        // Name present and authorization required: nothing is requested, and
                        // because authorization is still true, onPostExecute redirects instead of
                        // showing this null as an error.
                        result = new NDAsyncTaskResult<>((Service) null);
                    }
                } catch (Exception e) {
                    // Manager exceptions are stored here and rethrown by getResult in
                    // onPostExecute, where their type picks the message.
                    result = new NDAsyncTaskResult<>(e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(NDAsyncTaskResult<Service> result) {
                // All UI is skipped once the activity is finishing or the task was cancelled.
                if (!mActivity.isFinishing() && !isCancelled()) {
                    if (serviceInfoResponse.authorization) {
                        onAuthorizationRedirect(mServerUrl);
                    } else {
                        try {
                            // defineStoragePolicy may wait on a dialog before notifying the
                            // listener with true, while catalog loading starts right away and does
                            // not wait for that answer.
                            if (result.getResult() != null) {
                                defineStoragePolicy(true);
                                startCatalogLoading(result.getResult());
                            } else {
                                showDeviceAuthorizationErrorDialog(mActivity.getString(R.string.error_device_authorization));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            showDeviceAuthorizationErrorDialog(mActivity.getString(R.string.error_connection));
                        } catch (HttpRequestHelper.ResponseException e) {
                            e.printStackTrace();
                            String message = e.getMessage();
                            if (TextUtils.isEmpty(message)) {
                                message = mActivity.getString(R.string.error_device_authorization);
                            }
                            // Example: error code 500 with an empty message shows "500: " followed
                            // by the generic device-authorization text.
                            showDeviceAuthorizationErrorDialog(e.getResponseErrorCode() + ": " + message);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDeviceAuthorizationErrorDialog(mActivity.getString(R.string.error_device_authorization));
                        }

                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows Retry and Cancel; Retry reruns device authorization, while Cancel or the back key
     * cancel mTask. Any exception from building or showing the dialog is printed and swallowed,
     * and nothing is shown for a finishing activity.
     */
    protected void showDeviceAuthorizationErrorDialog(String message) {
        if (!mActivity.isFinishing()) {
            // Mutable holder the anonymous listeners can share; it makes only the first of cancel,
            // retry or dismiss act, even if dismissing triggers the cancel listener afterwards.
            final NDWrapper<Boolean> flag = new NDWrapper<>(false);
            try {
                new AlertDialog.Builder(mActivity).setMessage(message).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!mActivity.isFinishing() && !flag.value) {
                            flag.value = true;
                            dialog.dismiss();
                            cancel();
                        }
                    }
                }).setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!mActivity.isFinishing() && !flag.value) {
                            flag.value = true;
                            dialog.dismiss();
                            authorize();
                        }
                    }
                }).setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!mActivity.isFinishing() && !flag.value) {
                            flag.value = true;
                            dialog.dismiss();
                            cancel();
                        }
                    }
                }).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void hideProgressDialog() {
        try {
            // dismissDialog throws IllegalArgumentException when no dialog was shown for this id,
            // so this can be called repeatedly or when no progress dialog is up.
            mActivity.dismissDialog(DLG_PROGRESS);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void showAlertDialog(final String msg) {

        // The progress dialog is hidden on the calling thread, while the alert itself is posted to
        // the UI thread.
        hideProgressDialog();

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A single OK button only closes the alert; nothing is retried and the listener is
                // not notified.
                new AlertDialog.Builder(mActivity).setTitle(R.string.error_dialog_title).setMessage(msg).setPositiveButton(mActivity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (!mActivity.isFinishing()) {
                            dialog.dismiss();
                        }
                    }
                }).show();
            }
        });
    }

    protected void authorized(boolean isAuthorized) {
        // Single place where the listener is told the outcome.
        if (mOnAuthorization != null) {
            mOnAuthorization.onAuthorization(isAuthorized);
        }
    }

    /**
     * First step of credential login: shows progress, asks the manager which services these
     * credentials can use, then hands the list to handleServices. bundle is only passed along to
     * the retry call.
     */
    public void authorize(final String username, final String password, final String clientName, final Bundle bundle) {

        if (!mActivity.isFinishing()) {

            mActivity.showDialog(DLG_PROGRESS);

            this.mTask = new AsyncTask<Void, Void, NDAsyncTaskResult<List<String>>>() {

                @Override
                protected NDAsyncTaskResult<List<String>> doInBackground(Void... params) {
                    NDAsyncTaskResult<List<String>> result = null;
                    try {
                        // Runs on the pool thread; a failure is stored in the result instead of
                        // being thrown, so onPostExecute decides how to report it.
                        result = new NDAsyncTaskResult<>(getDeviceAuthorizationManager().getAvailableServices(mServerUrl, username, password, clientName));
                    } catch (Exception e) {
                        result = new NDAsyncTaskResult<>(e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(NDAsyncTaskResult<List<String>> result) {

                    // Cancellation or a finishing activity drops the outcome without hiding the
                    // progress dialog.
                    if (!mActivity.isFinishing() && !isCancelled()) {

                        final NDWrapper<Boolean> flag = new NDWrapper<>(false);

                        List<String> services = null;

                        // After any failure services stays null, so the later handleServices call
                        // only hides the progress dialog.
                        try {
                            services = result.getResult();
                        } catch (IOException e) {
                            e.printStackTrace();
                            hideProgressDialog();
                            // Not cancelable, so the user has to pick Retry, which repeats the
                            // whole service-list request, or Cancel, which cancels mTask.
                            new AlertDialog.Builder(mActivity).setMessage(mActivity.getString(R.string.error_connection)).setCancelable(false)
                                    .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!mActivity.isFinishing() && !flag.value) {
                                                flag.value = true;
                                                authorize(username, password, clientName, bundle);
                                            }
                                        }
                                    }).setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!mActivity.isFinishing() && !flag.value) {
                                                flag.value = true;
                                                dialog.cancel();
                                                DeviceAuthorizationChecker.this.cancel();
                                            }
                                        }
                                    }).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertDialog(mActivity.getString(R.string.error_user_authorization));
                            // Records a page view for the failed login, but only for errors other
                            // than connection failures.
                            GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/authorize_button/unsuccessful");
                        }

                        // Same guard as above, so a finishing activity or cancelled task never
                        // reaches handleServices.
                        if (!mActivity.isFinishing() && !isCancelled()) {
                            handleServices(username, password, clientName, services);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Keeps a service name when it is unknown locally, has no registered user, is registered to
     * another user name (case-insensitive) or is not valid. Example: [A, B] where A is valid and
     * registered to this user leaves [B], and B is authorized directly; if every name is dropped
     * the user is told the name is already activated. An empty list from the server keeps valids
     * empty and falls to the picker branch.
     */
    public void handleServices(final String username, final String password, final String clientName, final List<String> services) {
        // null means the previous step failed and has already reported its error.
        if (services == null) {
            hideProgressDialog();
        } else {
            final NDWrapper<Boolean> flag = new NDWrapper<>(false);

            List<String> valids = new ArrayList<>();

            for (String serviceName : services) {
                Service service = ServiceManager.getByName(serviceName);
                if (service == null || !service.isRegisteredUser() || !service.getUserName().equalsIgnoreCase(username) || !service.isValid()) {
                    valids.add(serviceName);
                }
            }

            if (!mActivity.isFinishing()) {
                hideProgressDialog();
                if (services.size() > 0 && valids.isEmpty()) {
                    hideProgressDialog();
                    showAlertDialog(mActivity.getString(R.string.error_user_name_is_already_activated));
                } else if (valids.size() == 1) {
                    // Exactly one usable service is authorized without asking; the progress dialog
                    // was hidden above and the next step shows it again.
                    authorize(username, password, clientName, valids.get(0));
                } else {
                    hideProgressDialog();
                    // The array is captured so the clicked index maps back to the same name shown
                    // in the list.
                    final String[] items = valids.toArray(new String[valids.size()]);

                    new AlertDialog.Builder(mActivity).setTitle(mActivity.getString(R.string.authorization_select_service)).setItems(items, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag accepts only the first selection, so a fast double tap does
                            // not start two logins.
                            if (!mActivity.isFinishing() && !flag.value) {
                                flag.value = true;
                                dialog.dismiss();
                                authorize(username, password, clientName, items[which]);
                            }
                        }
                    }).show();
                }
            }
        }
    }

    /**
     * Second login step for one named service: a local service of that name is deauthorized first,
     * then the manager logs in with the credentials. The listener is called with true only when
     * the result is a service with a registered user; failures show dialogs and never notify it.
     */
    public void authorize(final String username, final String password, final String clientName, final String serviceName) {

        if (!mActivity.isFinishing()) {

            mActivity.showDialog(DLG_PROGRESS);

            this.mTask = new AsyncTask<Void, Void, NDAsyncTaskResult<Service>>() {

                @Override
                protected NDAsyncTaskResult<Service> doInBackground(Void... params) {
                    boolean isPrimaryService = false;
                    NDAsyncTaskResult<Service> result = null;
                    try {
                        Service service = ServiceManager.getByName(serviceName);

                        // deauthorize
                        if (service != null) {
                            // Recorded before deauthorizing so the catch block knows whether the
                            // primary service was just removed.
                            isPrimaryService = service.isPrimary();
                            getDeviceAuthorizationManager().deauthorize(service, false);
                        }
                        // authorize into requested service
                        result = new NDAsyncTaskResult<>(getDeviceAuthorizationManager().authorize(mServerUrl, serviceName, username, password, clientName));

                    } catch (Exception e) {
                        // If the removed service was the primary and none is left, device-level
                        // authorization restores one; when that also fails, its exception is
                        // reported instead of the original login error.
                        if (isPrimaryService && ServiceManager.getPrimaryService() == null) {
                            try {
                                getDeviceAuthorizationManager().authorize();
                            } catch (Exception e1) {
                                return new NDAsyncTaskResult<>(e1);
                            }
                        }

                        result = new NDAsyncTaskResult<>(e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(NDAsyncTaskResult<Service> result) {

                    if (!mActivity.isFinishing() && !isCancelled()) {

                        final NDWrapper<Boolean> flag = new NDWrapper<>(false);

                        Service service = null;
                        try {
                            // getResult rethrows the stored exception, sending each failure kind
                            // to its own catch block below.
                            service = result.getResult();
                        } catch (IOException e) {
                            e.printStackTrace();
                            new AlertDialog.Builder(mActivity).setMessage(mActivity.getString(R.string.error_connection)).setCancelable(false)
                                    .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!mActivity.isFinishing() && !flag.value) {
                                                flag.value = true;
                                                // Retry repeats this overload with the same service
                                                // name, including the deauthorize step.
                                                authorize(username, password, clientName, serviceName);
                                            }
                                        }
                                    }).setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!mActivity.isFinishing() && !flag.value) {
                                                flag.value = true;
                                                dialog.cancel();
                                                DeviceAuthorizationChecker.this.cancel();
                                            }
                                        }
                                    }).show();
                        } catch (HttpRequestHelper.ResponseException e) {
                            e.printStackTrace();
                            // Error codes 200 and 201 each map to their own string resource in a
                            // plain OK alert; every other code gets a Retry/Cancel dialog.
                            switch (e.getResponseErrorCode()) {
                                case 200:
                                    showAlertDialog(mActivity.getString(R.string.error_response_200));
                                    break;
                                case 201:
                                    showAlertDialog(mActivity.getString(R.string.error_response_201));
                                    break;
                                default:
                                    // The server's message is shown only when it is non-empty and
                                    // HttpResponseCodes.isUnknownError accepts the code; otherwise
                                    // the generic user-authorization text is used.
                                    new AlertDialog.Builder(mActivity).setMessage(
                                            !TextUtils.isEmpty(e.getMessage()) && HttpResponseCodes.isUnknownError(e.getResponseErrorCode()) ? e.getMessage() : mActivity
                                                    .getString(R.string.error_user_authorization)).setCancelable(false)
                                            .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (!mActivity.isFinishing() && !flag.value) {
                                                        flag.value = true;
                                                        dialog.dismiss();
                                                    }
                                                }
                                            }).setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!mActivity.isFinishing() && !flag.value) {
                                                flag.value = true;
                                                dialog.cancel();
                                                DeviceAuthorizationChecker.this.cancel();
                                            }
                                        }
                                    }).show();
                                    GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/social/unsuccessful");
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new AlertDialog.Builder(mActivity).setMessage(mActivity.getString(R.string.error_user_authorization)).setCancelable(false)
                                    .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!mActivity.isFinishing() && !flag.value) {
                                                flag.value = true;
                                                dialog.dismiss();
                                            }
                                        }
                                    }).setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!mActivity.isFinishing() && !flag.value) {
                                        flag.value = true;
                                        dialog.cancel();
                                        DeviceAuthorizationChecker.this.cancel();
                                    }
                                }
                            }).show();
                        }
                        // Runs after every outcome, including after the error dialogs above, so
                        // the progress dialog never outlives the task's result handling.
                        hideProgressDialog();
                        if (service != null && service.isRegisteredUser()) {
                            // Fetches the catalog for the new service before the listener hears
                            // about the success.
                            Catalog.getCatalog(service);
                            authorized(true);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /*
     * authorize user by activation key
     */
    public void authorizeByAuthKey(final String authKey, final String clientName, final String provider) {

        // Activation-key login: the current primary service, if any, is deauthorized, then the
        // manager authorizes by key against mServerUrl using the general-info service name. Errors
        // are reported like in the credential login; only a returned service with a registered
        // user notifies the listener with true.
        if (!mActivity.isFinishing()) {

            mActivity.showDialog(DLG_PROGRESS);

            this.mTask = new AsyncTask<Void, Void, NDAsyncTaskResult<Service>>() {

                @Override
                protected NDAsyncTaskResult<Service> doInBackground(Void... params) {
                    NDAsyncTaskResult<Service> result = null;
                    try {
                        // deauthorize
                        Service service = ServiceManager.getPrimaryService();
                        if (service != null) {
                            getDeviceAuthorizationManager().deauthorize(service, false);
                        }
                        // authorize into requested service
                        result = new NDAsyncTaskResult<>(getDeviceAuthorizationManager().authorizeByKey(mServerUrl, GApp.sInstance.getGeneralInfo().getServiceName(), authKey, clientName));

                    } catch (Exception e) {
                        // The deauthorize call sits inside the same try, so its failure is also
                        // stored and reported as a failed login.
                        result = new NDAsyncTaskResult<>(e);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(NDAsyncTaskResult<Service> result) {

                    if (!mActivity.isFinishing() && !isCancelled()) {

                        final NDWrapper<Boolean> flag = new NDWrapper<>(false);

                        Service service = null;
                        try {
                            service = result.getResult();
                        } catch (IOException e) {
                            e.printStackTrace();
                            new AlertDialog.Builder(mActivity).setMessage(mActivity.getString(R.string.error_connection)).setCancelable(false)
                                    .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!mActivity.isFinishing() && !flag.value) {
                                                flag.value = true;
                                                // Retry repeats the whole key login, including
                                                // deauthorizing whatever primary service exists at
                                                // that time.
                                                authorizeByAuthKey(authKey, clientName, provider);
                                            }
                                        }
                                    }).setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!mActivity.isFinishing() && !flag.value) {
                                                flag.value = true;
                                                dialog.cancel();
                                                DeviceAuthorizationChecker.this.cancel();
                                            }
                                        }
                                    }).show();
                        } catch (HttpRequestHelper.ResponseException e) {
                            e.printStackTrace();
                            switch (e.getResponseErrorCode()) {
                                case 200:
                                    showAlertDialog(mActivity.getString(R.string.error_response_200));
                                    break;
                                case 201:
                                    showAlertDialog(mActivity.getString(R.string.error_response_201));
                                    break;
                                default:
                                    new AlertDialog.Builder(mActivity).setMessage(
                                            !TextUtils.isEmpty(e.getMessage()) && HttpResponseCodes.isUnknownError(e.getResponseErrorCode()) ? e.getMessage() : mActivity
                                                    .getString(R.string.error_user_authorization)).setCancelable(false)
                                            .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (!mActivity.isFinishing() && !flag.value) {
                                                        flag.value = true;
                                                        dialog.dismiss();
                                                    }
                                                }
                                            }).setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!mActivity.isFinishing() && !flag.value) {
                                                flag.value = true;
                                                dialog.cancel();
                                                DeviceAuthorizationChecker.this.cancel();
                                            }
                                        }
                                    }).show();
                                    // provider is inserted as a path segment, so the page-view
                                    // path names the provider after "/social/".
                                    GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/social/" + provider + "/unsuccessful");
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new AlertDialog.Builder(mActivity).setMessage(mActivity.getString(R.string.error_user_authorization)).setCancelable(false)
                                    .setPositiveButton(mActivity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!mActivity.isFinishing() && !flag.value) {
                                                flag.value = true;
                                                dialog.dismiss();
                                            }
                                        }
                                    }).setNegativeButton(mActivity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!mActivity.isFinishing() && !flag.value) {
                                        flag.value = true;
                                        dialog.cancel();
                                        DeviceAuthorizationChecker.this.cancel();
                                    }
                                }
                            }).show();
                            // Unlike the credential path, generic failures here are also tracked,
                            // under the provider's path.
                            GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/authorize/social/" + provider + "/unsuccessful");
                        }
                        // Hidden after every outcome, matching the credential login flow.
                        hideProgressDialog();
                        if (service != null && service.isRegisteredUser()) {
                            Catalog.getCatalog(service);
                            authorized(true);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Asks about internal storage only when external storage is not writable and internal storage
     * has not been allowed yet; otherwise the listener is told immediately. Either answer is saved
     * in the user settings before the listener gets isAuthorized.
     */
    private void defineStoragePolicy(final boolean isAuthorized) {
        if (!DataStorageHelper.isExternalStorageWriteable() && !GApp.sInstance.getUserSettings().isInternalStorageAvailable()) {
            // Integer division by 1048576 (1024 × 1024) turns bytes into whole mebibytes,
            // truncating: 157286400 bytes becomes "150", and 1048575 bytes becomes "0".
            String spaceString = Long.toString(DataStorageHelper.getAvailableSpaceBytes(DataStorageHelper.getInternalDir()) / 1048576L);

            String message = mActivity.getString(R.string.dlg_confirm_use_internal_memory, spaceString);
            final NDWrapper<Boolean> flag = new NDWrapper<>(false);

            // Show the dialog on the parent activity when hosted as a child activity
            Activity activity = mActivity;
            if (mActivity.isChild()) {
                activity = mActivity.getParent();
            }

            new AlertDialog.Builder(activity).setCancelable(false).setMessage(message).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag and the finishing check make only the first button press save a
                    // setting and notify the listener.
                    if (!mActivity.isFinishing() && !flag.value) {
                        flag.value = true;
                        dialog.cancel();

                        GApp.sInstance.getUserSettings().setInternalStorageAvailable(true);
                        authorized(isAuthorized);
                    }
                }
            }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!mActivity.isFinishing() && !flag.value) {
                        flag.value = true;
                        dialog.cancel();

                        GApp.sInstance.getUserSettings().setInternalStorageAvailable(false);
                        authorized(isAuthorized);
                    }
                }
            }).show();

        } else {
            authorized(isAuthorized);
        }
    }

    /**
     * Starts an update only for a catalog that exists, is empty and is not already updating, so
     * repeated calls do not start duplicate updates.
     */
    private void startCatalogLoading(Service service) {
        Catalog catalog = Catalog.getCatalog(service);
        if (catalog != null && catalog.isEmpty() && !catalog.isUpdating()) {
            catalog.update();
        }
    }

    /**
     * Receives true after a successful login or device authorization and false when check() found
     * an existing service.
     */
    public interface OnAuthorization {
        public void onAuthorization(boolean isAuthorized);
    }

    /**
     * Carries either a value or an exception from doInBackground to onPostExecute. getResult
     * rethrows the stored exception, so callers sort failures with ordinary catch blocks, and
     * returns the value, possibly null, otherwise.
     */
    public static class NDAsyncTaskResult<T> {

        private T mResult;
        private Exception mException;

        public T getResult() throws Exception {
            if (mException != null) {
                throw mException;
            }
            return mResult;
        }

        public NDAsyncTaskResult(T result) {
            mResult = result;
        }

        public NDAsyncTaskResult(Exception e) {
            // A null exception leaves both fields null, so getResult then simply returns null.
            mException = e;
        }
    }
}
