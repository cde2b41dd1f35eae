/*
 * Runs the app's launch screen: it animates the slogan, unpacks local resources, asks for the
 * phone-state permission, runs the device authorization checker, downloads required resources, can
 * show a splash advertisement, and then starts the chosen next screen and finishes. A deep link in
 * the launching intent is read first and turned into a pending target intent, a server URL or an
 * access token, which later steer the checker and the final screen choice. invokeRunner is the
 * single entry into the checker flow and is called again from onResume, network changes and retry
 * buttons, so the flags mPostPoneRunner, mAskingPhonePermission, errorDisplayed, mPaused and
 * mSplashAdvertisementLoading keep those repeated calls from doing the same work twice. Background
 * results from the thread pool and Rx streams are moved back to the main thread before they touch
 * views or start activities.
 */
package com.evsanor.pressreader.android;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementItem;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.configuration.UserSettings;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrlDownloader;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.FilesCleaner;
import com.evsanor.pressreader.android.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.view.WebViewDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Registers as a network listener only between onResume and onPause, so a connection that comes
 * back while this screen is visible re-enters the startup flow through onChanged.
 */
public class Main extends AppCompatActivityEx implements NetworkConnectionManager.NetworkConnectionListener {
    /**
     * Minimum time in milliseconds between mStarted and the start of a next screen other than the
     * newsfeed; gotoNextActivity waits out the remainder.
     */
    private static final int START_ACTIVITY_DELAY = 1500;
    /**
     * Unsubscribed in onDestroy so extraction callbacks stop calling invokeRunner and updating
     * views after the activity is gone.
     */
    private CompositeSubscription mSubscriptions = new CompositeSubscription();

    /**
     * Request code for the authorization screen; onActivityResult finishes this activity when that
     * screen returns anything but RESULT_OK.
     */
    private static final int ACTIVITY_CODE_AUTHORIZATION = 100;

    private ProgressBar progressBar;
    protected TextView mProgressMessage;
    /**
     * Created lazily by invokeRunner on its first full pass and reused on every retry, so the
     * server URL it receives is the value serverUrlParam held at creation time.
     */
    private DeviceAuthorizationChecker mChecker;

    /**
     * Wall-clock milliseconds taken when extraction starts, so extraction, authorization and
     * download time all count toward START_ACTIVITY_DELAY.
     */
    private long mStarted;
    protected ImageView mSplash;

    /**
     * True while the READ_PHONE_STATE request is open; invokeRunner returns early meanwhile, so
     * the onResume that follows the permission dialog does not ask a second time.
     */
    private boolean mAskingPhonePermission;
    /**
     * Cleared by readDeepLinkCommand; invokeRunner calls authorize instead of check only when this
     * and mPassword are both non-empty.
     */
    private String mUserName;
    private String mPassword;
    /**
     * True while an error or retry dialog is showing; invokeRunner returns before touching the
     * checker until a dialog button, cancel or dismiss clears it.
     */
    private boolean errorDisplayed;
    /**
     * After the first offline dialog has been scheduled, later ones are scheduled with no delay.
     */
    private boolean mOfflineDisplayed;
    /**
     * Set from the deep link's jwt or token parameter; applyRadiantAccess falls back to a stored
     * value when this is empty.
     */
    private String radiantAccessToken;
    /**
     * Target chosen by a deep link or queued command; gotoNextActivity prefers it over the stored
     * start screen and clears it once started.
     */
    private Intent mNextActivity;
    /**
     * The link currently being interpreted, taken either from the launching intent or from a
     * queued Action command in gotoNextActivity.
     */
    private Uri mDeepCommandUri;
    /**
     * Defaults to the offline_server_url resource and can be replaced by a register-offline-server
     * link; while it is non-empty the checker is pointed at it and handleError never takes its
     * fallback.
     */
    private String serverUrlParam;

    private AdvertisementItem mSplashAdvertisementItem;
    private WebViewDialog mOffLineDialog;
    /**
     * Set for the whole time the advertisement is being fetched or displayed, so the several
     * callbacks that reach checkSplashAdvertisement start only one load; cleared right before each
     * gotoNextActivity call.
     */
    private boolean mSplashAdvertisementLoading;
    /**
     * True between onPause and onResume; blocks the offline dialog and the post-download
     * advertisement check while the screen is in the background.
     */
    private boolean mPaused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Read before anything else so the deep link fields are in place before extraction
        // finishes and invokeRunner can run.
        readDeepLinkCommand();

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressMessage = (TextView) findViewById(R.id.progressMessage);
        mSplash = (ImageView) findViewById(R.id.logo_drawable_overlay);

        GApp.sInstance.getAnalyticsTracker().pageView("/pressreader");

        TextView slogan = (TextView) findViewById(R.id.slogan);

        // Slide distance is 150 scaled units capped at half the screen height; for example, if the
        // scaled value were 450 px on an 800 px tall screen, the slogan would start 400 px below
        // its resting place.
        int part1dY = Math.min(GlobalConfiguration.getDimensionSize(150), getWindowManager().getDefaultDisplay().getHeight() / 2);

        // Fade-in and upward slide share the same 1500 ms linear timing and are played together by
        // the AnimatorSet below.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(slogan, "alpha", 0.0f, 1.0f);

        alphaAnimator.setDuration(1500).setInterpolator(new LinearInterpolator());
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(slogan, "translationY", part1dY, 0f);
        translationAnimator.setDuration(1500).setInterpolator(new LinearInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(translationAnimator).with(alphaAnimator);
        animatorSet.start();

        mStarted = System.currentTimeMillis();
        // Extraction gates the whole flow: mPostPoneRunner stays true until this stream ends, and
        // both completion and error clear it and call invokeRunner, so a failed extraction still
        // continues to authorization.
        mSubscriptions.add(new ResourceUrlDownloader()
                .extractLocalResources(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResourceUrlDownloader.Progress>() {
                    @Override
                    public void onCompleted() {
                        mPostPoneRunner = false;
                        invokeRunner();
                    }

                    @Override
                    public void onError(Throwable e) {
                        mPostPoneRunner = false;
                        invokeRunner();
                    }

                    @Override
                    public void onNext(ResourceUrlDownloader.Progress progress) {
                        // Progress arrives on the main thread because of observeOn, so the message
                        // view can be updated directly.
                        mProgressMessage.setText(GApp.sInstance.getString(R.string.extracting_fs,
                                progress.current, progress.total));

                    }
                }));
    }

    private void initChecker() {
        initDeviceAuthorizationChecker();
    }

    /**
     * Resets every deep link field first so values from a previous intent cannot leak into this
     * one; only ACTION_VIEW intents with data whose scheme or host matches the app's resources are
     * interpreted.
     */
    private void readDeepLinkCommand() {
        mUserName = null;
        mPassword = null;
        mDeepCommandUri = null;
        mNextActivity = null;
        serverUrlParam = getString(R.string.offline_server_url);

        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
            String scheme = getIntent().getScheme();
            String deeplink = getIntent().getData().getHost();

            if (getString(R.string.scheme).equals(scheme)
                    || getString(R.string.deeplink_host).equals(deeplink)) {
                mDeepCommandUri = getIntent().getData();
                // The intent's data is cleared after being captured so the same link is not read
                // again from this intent.
                getIntent().setData(null);
                readDeepCommandInternal();
            }
        }
    }

    /**
     * Interprets mDeepCommandUri by its path with all slashes removed, so a path of "/order/"
     * selects "order"; the first matching branch wins, and the jwt, token and server branches are
     * reached only when the path is none of the named commands. A null path never matches, because
     * equalsIgnoreCase returns false for null, so such links fall through to the query-parameter
     * branches.
     */
    private void readDeepCommandInternal() {
        if (mDeepCommandUri != null) {
            String command = mDeepCommandUri.getPath();
            if (!TextUtils.isEmpty(command)) {
                command = command.replace("/", "");
            }

            Intent nextActivity = null;

            if ("download".equalsIgnoreCase(command)) {
                nextActivity = GApp.sInstance.getPageController().getMyLibrary();
                nextActivity.putExtra("new_order_cid", mDeepCommandUri.getQueryParameter("cid"));
                nextActivity.putExtra("new_order_date", mDeepCommandUri.getQueryParameter("date"));
            } else if ("order".equalsIgnoreCase(command) || "open".equalsIgnoreCase(command)) {
                String cid = mDeepCommandUri.getQueryParameter("cid");
                String date = mDeepCommandUri.getQueryParameter("date");
                Date issueDate = null;
                MyLibraryItem mylibraryItem = null;

                if (!TextUtils.isEmpty(date)) {
                    try {
                        // Slashes and dashes are stripped so both separated and compact forms
                        // parse as yyyyMMdd; a parse failure only logs and leaves issueDate null.
                        date = date.replace("/", "").replace("-", "");
                        issueDate = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(date);
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                    }
                }

                // The library is searched only when both an issue id and a valid date are present;
                // otherwise mylibraryItem stays null and the link falls back to the order screen.
                if (!TextUtils.isEmpty(cid) && issueDate != null) {
                    mylibraryItem = GApp.sInstance.getMyLibraryCatalog().findItem(cid, issueDate);
                }

                // "order" always goes to the order screen; "open" goes to the reader only when the
                // issue is in the library and ready, otherwise it is treated like an order and
                // passes the raw date parameter on.
                if ("order".equalsIgnoreCase(command) || mylibraryItem == null || !mylibraryItem.isReady()) {
                    nextActivity = GApp.sInstance.getPageController().getNewOrder();
                    nextActivity.putExtra("forceDownload", "1".equals(mDeepCommandUri.getQueryParameter("forceDownload")));
                    nextActivity.putExtra("new_order_cid", mDeepCommandUri.getQueryParameter("cid"));
                    nextActivity.putExtra("new_order_date", mDeepCommandUri.getQueryParameter("date"));

                } else {
                    nextActivity = GApp.sInstance.getPageController().getNewspaperView();
                    mylibraryItem.setAsCurrent();
                }
            } else if ("publications".equalsIgnoreCase(command)) {
                nextActivity = GApp.sInstance.getPageController().getLocalStore();

                // Each known query key is copied into an extra, and sequence records the extra
                // names in query order; for "?language=x&country=y" the array becomes
                // [language_iso_code, countrycode]. Unknown keys add nothing but the array is
                // still rewritten on that pass.
                List<String> sequence = new ArrayList<String>();
                for (String key : mDeepCommandUri.getQueryParameterNames()) {
                    switch (key) {
                        case "country":
                            sequence.add("countrycode");
                            nextActivity.putExtra("countrycode", mDeepCommandUri.getQueryParameter(key));
                            break;

                        case "region":
                            sequence.add("region");
                            nextActivity.putExtra("region", mDeepCommandUri.getQueryParameter(key));
                            break;

                        case "type":
                            sequence.add("publication_type");
                            nextActivity.putExtra("publication_type", mDeepCommandUri.getQueryParameter(key));
                            break;

                        case "language":
                            sequence.add("language_iso_code");
                            nextActivity.putExtra("language_iso_code", mDeepCommandUri.getQueryParameter(key));
                            break;

                        case "category":
                            sequence.add("category");
                            nextActivity.putExtra("category", mDeepCommandUri.getQueryParameter(key));
                            break;
                    }

                    nextActivity.putExtra("sequence", sequence.toArray(new String[sequence.size()]));
                }

            } else if ("opinion".equalsIgnoreCase(command) || "opinion_trends".equalsIgnoreCase(command)) {
                // When the feature is off the method returns without setting mNextActivity, so the
                // normal start screen is used and reloadCatalog is not applied.
                if (!GApp.sInstance.getAppConfiguration().isOpinionTrends()) return;

                nextActivity = GApp.sInstance.getPageController().getOpinionTrendsMap();
                nextActivity.putExtra("name", mDeepCommandUri.getQueryParameter("name"));
                nextActivity.putExtra("trend", mDeepCommandUri.getQueryParameter("tag"));
                nextActivity.putExtra("search", mDeepCommandUri.getQueryParameter("search"));

                // Each map bound is added only when present and parseable as a double; bad values
                // are logged and skipped, so the map receives only the valid corners.
                for (String key : new String[] {"northEastLat", "northEastLng", "southWestLat", "southWestLng"}) {
                    if (!TextUtils.isEmpty(mDeepCommandUri.getQueryParameter(key))) {
                        try {
                            nextActivity.putExtra(key, Double.parseDouble(mDeepCommandUri.getQueryParameter(key)));
                        } catch (Throwable ignored) {
                            ignored.printStackTrace();
                        }
                    }
                }

            } else if ("hotspot_map".equalsIgnoreCase(command)) {
                if (!GApp.sInstance.getAppConfiguration().isHotSpotMapEnabled()) return;

                nextActivity = GApp.sInstance.getPageController().getHotSpotMap();
                nextActivity.putExtra("search", mDeepCommandUri.getQueryParameter("search"));

                for (String key : new String[] {"northEastLat", "northEastLng", "southWestLat", "southWestLng"}) {
                    if (!TextUtils.isEmpty(mDeepCommandUri.getQueryParameter(key))) {
                        try {
                            nextActivity.putExtra(key, Double.parseDouble(mDeepCommandUri.getQueryParameter(key)));
                        } catch (Throwable ignored) {
                            ignored.printStackTrace();
                        }
                    }
                }

            } else if ("channel".equalsIgnoreCase(command)) {
                nextActivity = GApp.sInstance.getPageController().getProfileIntent();
                // The query key is read as "profileID" and stored under the extra name
                // "profileId".
                nextActivity.putExtra("profileId", mDeepCommandUri.getQueryParameter("profileID"));
            } else if ("sign-in".equalsIgnoreCase(command)) {
                String u = mDeepCommandUri.getQueryParameter("user-name");
                String p = mDeepCommandUri.getQueryParameter("password");
                nextActivity = GApp.sInstance.getPageController().getAuthorization();
                nextActivity.putExtra("username", u);
                nextActivity.putExtra("password", p);
            } else if (!TextUtils.isEmpty(mDeepCommandUri.getQueryParameter("jwt"))) {
                radiantAccessToken = mDeepCommandUri.getQueryParameter("jwt");
            } else if (!TextUtils.isEmpty(mDeepCommandUri.getQueryParameter("token"))) {
                radiantAccessToken = mDeepCommandUri.getQueryParameter("token");
            } else if ("register-offline-server".equalsIgnoreCase(command) || !TextUtils.isEmpty(mDeepCommandUri.getQueryParameter("server"))) {
                String serverUrl = mDeepCommandUri.getQueryParameter("server");

                if ("true".equalsIgnoreCase(GApp.sInstance.getString(R.string.allow_change_server_url))
                        && !TextUtils.isEmpty(serverUrl)) {
                    serverUrl = serverUrl.toLowerCase().trim();
                    if (serverUrl.startsWith("http://") || serverUrl.startsWith("https://")) {
                        serverUrlParam = serverUrl;

                        String u = mDeepCommandUri.getQueryParameter("user-name");
                        String p = mDeepCommandUri.getQueryParameter("password");
                        if (!TextUtils.isEmpty(u) || !TextUtils.isEmpty(p)) {
                            nextActivity = GApp.sInstance.getPageController().getAuthorization();
                            nextActivity.putExtra("username", u);
                            nextActivity.putExtra("password", p);
                            nextActivity.putExtra("SERVER_URL", serverUrlParam);
                            serverUrlParam = null;
                        }
                    }
                }
            }

            // reloadCatalog=1 is added to whichever target was chosen; when no target was chosen
            // the previous mNextActivity is left as it was.
            if (nextActivity != null) {
                if ("1".equals(mDeepCommandUri.getQueryParameter("reloadCatalog"))) {
                    nextActivity.putExtra("reloadCatalog", true);
                }

                mNextActivity = nextActivity;
            }
        }
    }

    /**
     * Replaces any existing offline dialog; the first one waits 3000 ms and later ones appear at
     * once. The posted runnable checks finishing and paused state when it fires, not when it is
     * posted, and a user dismissal of the dialog finishes the activity.
     */
    private void createOffLineDialog() {
        dismissOffLineDialog();

        long delay = !mOfflineDisplayed ? Math.min(3000, 3000) : 0;

        HandlerHolder.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !mPaused) {
                    dismissOffLineDialog();
                    mOffLineDialog = WebViewDialog.createOffline(Main.this);
                    mOffLineDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });

                    mOffLineDialog.show();
                }
            }
        }, delay);

        // Set right after posting, so a second call made before the first delay expires posts with
        // no delay and its dialog replaces the first one.
        mOfflineDisplayed = true;
    }

    private void dismissOffLineDialog() {
        if (mOffLineDialog != null) {
            // The listener is removed before dismissing so closing the dialog from code, as
            // invokeRunner does, does not finish the activity.
            mOffLineDialog.setOnDismissListener(null);
            mOffLineDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        mSubscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with removeListener in onPause so network callbacks reach only a visible screen.
        NetworkConnectionManager.addListener(this);

        mPaused = false;

        // Called on every resume; it returns harmlessly during extraction or while the permission
        // request is open, and after the permission dialog closes this is the call that continues
        // the flow.
        invokeRunner();
    }

    @Override
    protected boolean checkBasePermissionsOnResume() {
        return false;
    }

    /**
     * A granted phone permission resets the stored device id; a denial finishes the activity. Only
     * the flag is cleared here, and the following onResume call to invokeRunner carries on.
     */
    @Override
    protected void onPermissionsResult(Hashtable<String, Integer> hash) {
        if (hash.containsKey(Manifest.permission.READ_PHONE_STATE)) {
            mAskingPhonePermission = false;
            if(GApp.sInstance.hasPermission(Manifest.permission.READ_PHONE_STATE)){
                GApp.sInstance.getGeneralInfo().resetDeviceId();
            }
            else{
                finish();
            }
        }
    }

    /**
     * Starts true and is cleared only by the extraction stream's completion or error in onCreate.
     */
    private boolean mPostPoneRunner = true;

    /**
     * Gates run in order: extraction pending, permission request open, permission missing (which
     * starts a request), and error dialog showing; only then are progress shown and the checker
     * run. Callers are onResume, onChanged, the extraction stream and the retry buttons of both
     * error dialogs.
     */
    private void invokeRunner() {
        if (mPostPoneRunner || mAskingPhonePermission) return;

        // Done before the later gates so a network reconnect or retry removes the offline dialog
        // even when the flow then stops.
        dismissOffLineDialog();

        if (!GApp.sInstance.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            mAskingPhonePermission = true;
            askPermission(new String[]{Manifest.permission.READ_PHONE_STATE});
            return;
        }

        if (errorDisplayed) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        mProgressMessage.setText(getString(R.string.checking_resources));

        if (mChecker == null) {
            initChecker();
        }

        if (!TextUtils.isEmpty(mUserName) && !TextUtils.isEmpty(mPassword)) {
            mChecker.authorize(mUserName, mPassword, GApp.sInstance.getGeneralInfo().getSystemModel(), (Bundle) null);
        } else {
            mChecker.check();
        }
    }

    private void initDeviceAuthorizationChecker() {
        // The checker subclass routes network failures and error dialogs through handleError,
        // sends server redirects to the authorization screen, and finishes this activity on
        // cancel.
        mChecker = new DeviceAuthorizationChecker(this, true) {
            @Override
            public void cancel() {
                finish();
                super.cancel();
            }

            @Override
            protected void onAuthorizationRedirect(String url) {
                Intent intent = GApp.sInstance.getPageController().getAuthorization();
                intent.putExtra("SERVER_URL", url);
                startActivityForResult(intent, ACTIVITY_CODE_AUTHORIZATION);
            }

            @Override
            protected boolean onNetworkCheckFailed() {
                return handleError();
            }

            // Takes the offline fallback only when no explicit server URL is set and the app is in
            // offline mode or at least one service is registered; it then skips to the
            // advertisement check and the next screen, and returns true to suppress the error.
            private boolean handleError() {
                if (TextUtils.isEmpty(serverUrlParam) && (GApp.sInstance.getAppConfiguration().isOfflineMode() || ServiceManager.getServicesCount() != 0)) {
                    checkSplashAdvertisement();
                    return true;
                }
                return false;
            }

            @Override
            protected void showDeviceAuthorizationErrorDialog(String errorMessage) {
                if (!handleError()) {
                    super.showDeviceAuthorizationErrorDialog(errorMessage);
                }
            }
        };

        if (!TextUtils.isEmpty(serverUrlParam)) {
            mChecker.setServerUrl(serverUrlParam);
        }

        // When the checker shows a dialog, the progress views are hidden and the offline dialog is
        // scheduled.
        mChecker.setOnDialogDisplayed(new BaseChecker.OnDialogDisplayed() {
            @Override
            public void onDialogDisplayed() {
                progressBar.setVisibility(View.GONE);
                mProgressMessage.setVisibility(View.GONE);
                createOffLineDialog();
            }
        });

        mChecker.setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
            @Override
            public void onAuthorization(boolean isAuthorized) {
                // Runs after authorization: the access token is applied, resources are downloaded,
                // and only then is the start screen set and the advertisement check made.
                applyRadiantAccess();

                if (GApp.sInstance.getAppConfiguration().isSocialSigninEnabled()) {
                    // Called only for its side effect; the returned manager is discarded.
                    GApp.sInstance.getSocialSignInManager();
                }

                downloadResources(new Runnable() {
                    @Override
                    public void run() {
                        if (isAuthorized) {

                            UserSettings userSettings = GApp.sInstance.getUserSettings();

                            // 0 = newsfeed, 1 = my library, 2 = local store
                            switch (GApp.sInstance.getAppConfiguration().readIntField(Main.this, R.integer.default_app_panel_newuser, "default_app_panel")) {
                                case 0:
                                    userSettings.setStartActivity(Newsfeed.class.getName(), false);
                                    break;
                                case 1:
                                    userSettings.setStartActivity(MyLibrary.class.getName(), false);
                                    break;
                                case 2:
                                    userSettings.setStartActivity(LocalStore.class.getName(), false);
                                    break;
                            }

                        }

                        // While paused, the flow stops here; the next onResume runs invokeRunner
                        // and the checker again, since no gate is set at that point.
                        if (!mPaused) {
                            checkSplashAdvertisement();
                        }

                        // The scanner is started whether or not the screen is paused.
                        GApp.sInstance.startScanner();
                    }
                });
            }
        }).setPositiveResult(new BaseChecker.OnPositiveResult() {
            @Override
            public void onPositiveResult() {
                // The positive-result path repeats the token and download steps but neither
                // changes the start screen nor starts the scanner.
                applyRadiantAccess();

                downloadResources(new Runnable() {
                    @Override
                    public void run() {
                        if (!mPaused)
                            checkSplashAdvertisement();
                    }
                });
            }
        }).setNegativeResult(new BaseChecker.OnNegativeResult() {
            @Override
            public void onNegativeResult() {
                finish();
            }
        }).setNegativeResultMessage(getResources().getString(R.string.dlg_authorization_required));
    }

    /**
     * Uses the deep link token or, when that is empty, the value stored under
     * "radiantAccessToken". With a token, the gifted-access request, the hotzone state refresh and
     * removal of the stored token run in that order on the thread pool, so the stored token is
     * used once; without one, only the state is refreshed, on the calling thread.
     */
    private void applyRadiantAccess() {
        if (TextUtils.isEmpty(radiantAccessToken)) {
            radiantAccessToken = GApp.sInstance.getUserSettings().getCustom().getString("radiantAccessToken", radiantAccessToken);
        }

        if (!TextUtils.isEmpty(radiantAccessToken)) {
            GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("applyRadiantAccess") {
                @Override
                public void run() {
                    PRRequests.manageGiftedAccess("jwt", radiantAccessToken);
                    GApp.sInstance.getHotzoneController().getState();
                    GApp.sInstance.getUserSettings().getCustom().edit().remove("radiantAccessToken").apply();
                }
            });
        } else {
            GApp.sInstance.getHotzoneController().getState();
        }
    }

    /**
     * Runs the given step only when the forced download completes and isDownloadedAll(true)
     * confirms every resource is present; an incomplete set shows the retry dialog and an error
     * shows the error dialog. Debounce delivers a progress update only after 1000 ms without a
     * newer one, so the message shows settled values instead of every tick.
     */
    private void downloadResources(final Runnable runnable) {
        GApp.sInstance.getResourceUrlDownloader()
                .download(true)
                .debounce(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResourceUrlDownloader.Progress>() {
                    @Override
                    public void onCompleted() {
                        if (!GApp.sInstance.getResourceUrlDownloader().isDownloadedAll(true)) {
                            retryCancel();
                        } else {
                            runnable.run();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Main.this.onError(e);
                    }

                    @Override
                    public void onNext(ResourceUrlDownloader.Progress progress) {
                        onProgress(progress.current, progress.total);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();

        NetworkConnectionManager.removeListener(this);
        // Checked by the advertisement step and the offline dialog so neither starts while the
        // screen is in the background.
        mPaused = true;
    }

    /**
     * With ads disabled or no network, the next screen is opened at once. Otherwise the ad list is
     * fetched on the thread pool, any exception is logged and treated as no ad, and the first item
     * returned is used. On the UI thread, no ad leads to gotoNextActivity; an ad is loaded into a
     * WebView that replaces the layout and, once the page finishes, waits its duration before
     * moving on.
     */
    protected void checkSplashAdvertisement() {
        if (mSplashAdvertisementLoading) {
            return;
        }

        mSplashAdvertisementLoading = true;

        if (!GApp.sInstance.getAppConfiguration().isAdvertisementDisplayEnabled() || !NetworkConnectionManager.isNetworkAvailable()) {
            mSplashAdvertisementLoading = false;
            gotoNextActivity();
            return;
        }

        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("Main -> Load splash screen advertisement") {
            @Override
            public void run() {
                try {
                    List<AdvertisementItem> items = PRRequests.getSplashScreenAdvertisement(ServiceManager.getPrimaryService());

                    if (items.size() > 0) {
                        mSplashAdvertisementItem = items.get(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mSplashAdvertisementItem == null) {
                            mSplashAdvertisementLoading = false;
                            gotoNextActivity();
                        } else {
                            final WebView advertisement = new WebView(Main.this);
                            advertisement.loadUrl(mSplashAdvertisementItem.getUrl());
                            advertisement.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Returning false lets the WebView load every navigation
                                    // inside itself.
                                    return false;
                                }

                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);

                                    TimerTask dismissSplashTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            if (!isFinishing()) {
                                                advertisement.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mSplashAdvertisementLoading = false;
                                                        gotoNextActivity();
                                                    }
                                                });
                                            }
                                        }
                                    };

                                    Timer timer = new Timer();
                                    // The duration is read in seconds with 0 as the fallback
                                    // passed to tryParse, so a duration of "5" schedules the move
                                    // to the next screen 5000 ms after the page finishes.
                                    timer.schedule(dismissSplashTask, Extensions.tryParse(mSplashAdvertisementItem.getDuration(), 0) * 1000);
                                }
                            });

                            setContentView(advertisement);
                        }
                    }
                });
            }
        });
    }

    protected void gotoNextActivity() {
        mProgressMessage.setText(null);

        // Queued Action commands are interpreted as deep links and can replace mNextActivity; the
        // loop walks a copy so removing each command from the live queue does not disturb the
        // iteration.
        final List<HttpRequestHelper.NDCommand> list = new LinkedList<>(HttpRequestHelper.getCommands());
        for (HttpRequestHelper.NDCommand cmd : list) {
            if (cmd.Name == HttpRequestHelper.NDCommand.Type.Action) {
                mDeepCommandUri = Uri.parse(cmd.Data);
                readDeepCommandInternal();
                HttpRequestHelper.getCommands().remove(cmd);
            }
        }

        // Background work started before leaving: offline statistics are sent, an unforced
        // resource download runs with errors only logged, and messages are fetched.
        GApp.sInstance.getReadingMapService().sendOfflineStatistics();

        GApp.sInstance.getResourceUrlDownloader()
                .download(false)
                .subscribe(new Action1<ResourceUrlDownloader.Progress>() {
                    @Override
                    public void call(ResourceUrlDownloader.Progress progress) {

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
        // download message in background:
        GApp.sInstance.getMyLibraryCatalog().getMessagesAsync();

        // A deep link target wins. The authorization screen is started for a result and this
        // activity stays open to receive it; any other target is started and this activity
        // finishes.
        if (mNextActivity != null) {
            if (GApp.sInstance.getPageController().getAuthorization().getComponent().equals(mNextActivity.getComponent())) {
                startActivityForResult(mNextActivity, ACTIVITY_CODE_AUTHORIZATION);
            } else {
                startActivity(mNextActivity);
                finish();
            }

            mNextActivity = null;
            return;
        }

        Intent nextActivity = null;
        // Without a network the library screen is always chosen and the stored start screen is
        // ignored.
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            nextActivity = GApp.sInstance.getPageController().getMyLibrary();
        } else {
            String className = GApp.sInstance.getUserSettings().getStartActivity();
            // A next_activity_class_name extra overrides the stored start screen and is removed so
            // it applies only once; the launching intent's extras are then copied onto the chosen
            // target.
            if (getIntent().hasExtra("next_activity_class_name")) {
                className = getIntent().getStringExtra("next_activity_class_name");
                getIntent().removeExtra("next_activity_class_name");
            }

            if (!TextUtils.isEmpty(className)) {
                try {
                    nextActivity = selectStartActivity(className);
                    if (getIntent() != null && getIntent().getExtras() != null) {
                        nextActivity.putExtras(getIntent().getExtras());
                    }

                    // The newsfeed is replaced by the library when offline content is available or
                    // the newsfeed is disabled, and the library is then replaced by the local
                    // store when it holds no items, so a newsfeed choice can end at the local
                    // store.
                    if (nextActivity.getComponent().equals(GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.TopNews).getComponent()) &&
                            (GApp.sInstance.getServiceReachability().isOfflineAvailable() ||
                                    !GApp.sInstance.getAppConfiguration().isNewsfeedEnabled())) {
                        nextActivity = GApp.sInstance.getPageController().getMyLibrary();
                    }

                    if (nextActivity.getComponent().equals(GApp.sInstance.getPageController().getMyLibrary().getComponent()) &&
                            GApp.sInstance.getMyLibraryCatalog().getItemsCount(false) == 0) {
                        nextActivity = GApp.sInstance.getPageController().getLocalStore();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            if (nextActivity == null) {
                nextActivity = GApp.sInstance.getPageController().getMyLibrary();
            }
        }

        long deltaTime = System.currentTimeMillis() - mStarted;
        // The newsfeed opens at once with no transition and a splash flag, without waiting for
        // START_ACTIVITY_DELAY.
        if (nextActivity.getComponent().equals(GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.TopNews).getComponent())) {
            nextActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            nextActivity.putExtra("splash", true);
            startActivity(nextActivity);
            overridePendingTransition(0, 0);
            finish();
        } else {
            // Other targets wait out the rest of the minimum splash time; for example, reaching
            // here 600 ms after mStarted posts the start 900 ms later. File cleanup runs only in
            // this delayed branch.
            if (deltaTime < START_ACTIVITY_DELAY) {
                // The splash advertisement, when shown, has replaced the layout with the progress bar.
                if (findViewById(R.id.progressBar) != null) {
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
                final Intent finalNextActivity = nextActivity;

                HandlerHolder.getHandler().postDelayed(new Runnable() {
                    public void run() {
                        startActivity(finalNextActivity);
                        finish();
                    }
                }, START_ACTIVITY_DELAY - deltaTime);

                GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("FilesCleaner.cleanFiles()") {
                    @Override
                    public void run() {
                        FilesCleaner.cleanFiles();
                    }
                });
            } else {
                startActivity(nextActivity);
                finish();
            }
        }
    }

    /**
     * The three known screens get their intents from the page controller; any other name is loaded
     * by reflection, and ClassNotFoundException goes to the caller's catch.
     */
    protected Intent selectStartActivity(String className) throws ClassNotFoundException {
        Intent intent;
        if (className.equals(MyLibrary.class.getName())) {
            intent = GApp.sInstance.getPageController().getMyLibrary();
        } else if (className.equals(LocalStore.class.getName())) {
            intent = GApp.sInstance.getPageController().getLocalStore();
        }
        else if (className.equals(Newsfeed.class.getName())) {
            intent = GApp.sInstance.getPageController().getNewsfeed(ArticleHtmlController.Mode.TopNews);
        }
        else {
            intent = new Intent(GApp.sInstance, Class.forName(className));
        }

        return intent;
    }

    /**
     * Shows the download error with a retry choice unless the activity is finishing.
     * errorDisplayed blocks invokeRunner while the dialog is up; retry clears it and reruns
     * invokeRunner, while cancel or the negative button finishes. The dismiss listener also clears
     * the flag, covering any other way the dialog closes.
     */
    private void onError(Throwable throwable) {
        progressBar.setVisibility(View.GONE);
        mProgressMessage.setVisibility(View.GONE);

        if (!isFinishing()) {
            errorDisplayed = true;

            GApp.sInstance.getAnalyticsTracker().event("Start up error", "ResourceUrlDownloader", throwable.toString(), -1);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(TextUtils.isEmpty(throwable.getLocalizedMessage()) ? throwable.toString() : throwable.getLocalizedMessage())
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            errorDisplayed = false;
                            finish();
                        }
                    })
                    .setPositiveButton(GApp.sInstance.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            errorDisplayed = false;
                            dialog.dismiss();
                            invokeRunner();
                        }
                    })
                    .setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            errorDisplayed = false;
                            dialog.dismiss();
                            finish();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    errorDisplayed = false;
                }
            });
            dialog.show();
        }
    }

    private void onProgress(long current, long total) {
        mProgressMessage.setText(GApp.sInstance.getString(R.string.downloding_fs, FileUtil.formatBytes(current), FileUtil.formatBytes(total)));
    }

    /**
     * Same retry dialog as onError, used when the download finished without every resource
     * present; it shows the connection error text and reports the check result to analytics with
     * value 0 rather than -1.
     */
    private void retryCancel() {
        progressBar.setVisibility(View.GONE);
        mProgressMessage.setVisibility(View.GONE);

        if (!isFinishing()) {
            errorDisplayed = true;

            GApp.sInstance.getAnalyticsTracker().event("Start up error", "ResourceUrlDownloader", "isDownloadedAll() = " + String.valueOf(GApp.sInstance.getResourceUrlDownloader().isDownloadedAll(true)), 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(GApp.sInstance.getString(R.string.error_connection))
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            errorDisplayed = false;
                            finish();
                        }
                    })
                    .setPositiveButton(GApp.sInstance.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            errorDisplayed = false;
                            dialog.dismiss();
                            invokeRunner();
                        }
                    })
                    .setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            errorDisplayed = false;
                            dialog.dismiss();
                            finish();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    errorDisplayed = false;
                }
            });
            dialog.show();
        }
    }

    /**
     * Only a non-OK result from the authorization screen finishes this activity; an OK result
     * leaves this screen as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_CODE_AUTHORIZATION) {
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }
        }
    }

    /**
     * Ignores disconnect notices and reruns invokeRunner only when the network is available,
     * leaving its gates to decide whether anything happens.
     */
    @Override
    public void onChanged(boolean connected) {
        if (NetworkConnectionManager.isNetworkAvailable()) {
            invokeRunner();
        }
    }
}
