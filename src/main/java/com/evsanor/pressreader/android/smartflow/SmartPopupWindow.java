/*
 * Hosts a translucent full-screen dialog whose only content is a WebView running the local
 * popups.html page, and carries calls both ways between that page and native code. The native show
 * methods queue TextViewAPI calls through runJavaScript, retrying every 250 ms until mIsReady is
 * set by updateNetworkState. The page answers through the Jwindow bridge with command URLs that
 * show or dismiss the dialog, share, search, navigate and sign in, and many of these are forwarded
 * to an ArticlePopupListener on the handler. ActionConfig decides which actions the page may
 * offer. ServiceReachability changes may switch mService and push a fresh online state.
 */
package com.evsanor.pressreader.android.smartflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.ServiceReachability;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.sharing.OAuthAuthorization;
import com.evsanor.pressreader.android.core.sharing.OAuthAuthorizationDialog;
import com.evsanor.pressreader.android.core.sharing.Sharing;
import com.evsanor.pressreader.android.core.sharing.SharingNative;
import com.evsanor.pressreader.android.core.utils.ArticleUtils;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerBase;
import com.evsanor.pressreader.android.search.SearchDbAdapter;
import com.evsanor.pressreader.android.search.SearchLayout;
import com.evsanor.pressreader.android.socialSignIn.SocialSignInManager;
import com.evsanor.pressreader.android.socialSignIn.SocialSingInProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Dialog that registers itself for reachability changes in the constructor; destroy() is the
 * only place that unregisters it, so every instance must end with destroy().
 */
public class SmartPopupWindow extends Dialog implements ServiceReachability.Listener {
    /**
     * Passed to startActivityForResult for the page's signIn command, and matched in
     * onActivityResult to tell the page that sign-in was cancelled.
     */
    private static final int SP_AUTHORIZE_REQUEST_CODE = 2008;

	private final WebView mWebView;
    private final ActionConfig mActionConfig;
    private final MyLibraryItem mLibraryItem;
    private final FileHandlerWebChromeClient mFileHandlerWebChromeClient;

    private Service mService;
    private ProgressDialog mProgressDialog;
    /**
     * Volatile because a thread-pool worker in updateNetworkState writes it while handler-posted
     * retries in the show methods read it.
     */
    private volatile boolean mIsReady;
    /**
     * Cleared by show(); showHotZone, showComments and showArticlePopup call show() themselves
     * only before the first showing, and after that they leave showing to the page's modalSet
     * command.
     */
    private boolean mFirstRun = true;
	private ArticlePopupListener mListener;
	private final Activity mActivity;
	/**
	 * Created by showSearch and extended by the page's startSearch reply in getResults.
	 */
	private SearchDbAdapter.SearchParams mSearchParams;	
	private SearchLayout mSearchLayout;
	/**
	 * Set by dismiss() and cleared by show(); it makes the dismiss side effects run once per
	 * showing and stops pending retry loops.
	 */
	private boolean mDissmised;
    /**
     * Stays null until the page asks for externalAuthentication; once set, onActivityResult
     * forwards results to it.
     */
    private SocialSignInManager mSocialSignInManager;

    @SuppressLint("AddJavascriptInterface")
    public SmartPopupWindow(Activity activity, MyLibraryItem libraryItem, Service service) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);

        mLibraryItem = libraryItem;
        mService = service;
        mActivity = activity;
        // Computed once from the constructor's item and service; the field is final, so a later
        // change of mService does not recompute it.
        mActionConfig = ActionConfig.createInstance(libraryItem, service);

		mWebView = new WebView(activity);		
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mWebView);
		// ARGB value with zero alpha, so the page background is fully transparent over the
		// translucent dialog.
		mWebView.setBackgroundColor(0x00ffffff);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// From API 16 on, this stops file URLs loaded here from reading content of other
			// origins.
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		Jwindow jwindow = new Jwindow();
		// Exposes Jwindow to the page as the global object jwindow; the page calls jwindow.call,
		// jwindow.share and jwindow.getResults, and on API 17+ only @JavascriptInterface methods
		// are reachable.
		mWebView.addJavascriptInterface(jwindow, "jwindow");
		
		// A plain WebViewClient keeps navigation inside this WebView instead of handing URLs to
		// another app.
		mWebView.setWebViewClient(new WebViewClient()); 

		// Kept in a field so onActivityResult can forward activity results to this chrome client.
		mFileHandlerWebChromeClient = new FileHandlerWebChromeClient(mActivity);
		mWebView.setWebChromeClient(mFileHandlerWebChromeClient);		
		String htmlFilePath = new File(ResourceUrl.ARTICLE_HTML.getDirectory(), "popups.html").getAbsolutePath(); 
		String url = 
				"file://" +
				(htmlFilePath.startsWith("/") ? "" : "/") +
				htmlFilePath +
				(htmlFilePath.endsWith("popups.html") ? "?systemName=Android" : "");		

		mWebView.loadUrl(url);		

		GApp.sInstance.getServiceReachability().addListener(this);
	}
	
	public void setSearchLayout(SearchLayout layout) {
		mSearchLayout = layout;
	}
	
	public Service getService() {
		return mService;
	}

	public void setArticlePopupListener(ArticlePopupListener listener) {
		mListener = listener;
	}

	public ActionConfig getActionConfig() {
		return mActionConfig;
	}
	
	/**
	 * Unregisters the reachability listener and, on API levels above 10 where
	 * removeJavascriptInterface exists, removes the bridge. It then blanks the page and dismisses,
	 * which still queues HideAllDialogs and onDismiss if the dialog was not already dismissed.
	 */
	public void destroy() {
		GApp.sInstance.getServiceReachability().removeListener(this);
        if (android.os.Build.VERSION.SDK_INT > 10) {
            mWebView.removeJavascriptInterface("jwindow");
        }
		mWebView.loadUrl("about:blank");
		dismiss();
	}

	/**
	 * Until the page is ready this shows the progress dialog once and retries every 250 ms,
	 * stopping if the popup has been dismissed. mIsReady is set only by updateNetworkState, which
	 * the page's ready command triggers. Once ready, it refreshes the online state and asks the
	 * page, 500 ms later, to check the hot zone dialog.
	 */
	public void showHotZone() {
		if (!mIsReady) {
			initProgressDialog();
			HandlerHolder.getHandler().postDelayed(new Runnable() {
				public void run() {	
					if (!mDissmised) {						
						showHotZone();
					}
				}
			}, 250);
		} else {
			if (mFirstRun && !isShowing() && !mActivity.isFinishing()) {
				show();
				// The WebView stays hidden until the page sends modalSet, which makes it visible
				// 250 ms later.
				mWebView.setVisibility(View.INVISIBLE);		
			}

			updateNetworkState(false);
			// Delayed by 500 ms so the call is queued after the SetOnlineState call that the
			// offline branch of updateNetworkState posts at once.
			runJavaScript(String.format("TextViewAPI.FullCheckHotZoneDialog()"), 500);
		}
	}

	/**
	 * Same wait-then-call pattern as showHotZone; the article is serialized without an image base
	 * URL.
	 */
	public void showComments(Article article) {
		if (!mIsReady) {
			initProgressDialog();
			HandlerHolder.getHandler().postDelayed(new Runnable() {
				public void run() {	
					if (!mDissmised) {						
						showComments(article);
					}
				}
			}, 250);
		} else {
			if (mFirstRun && !isShowing() && !mActivity.isFinishing()) {
				show();
				mWebView.setVisibility(View.INVISIBLE);		
			}

			updateNetworkState(false);
			runJavaScript(String.format("TextViewAPI.ShowCommentInput(%s)", ArticleUtils.articleToJSON(article, null)), 500);
		}
	}

	/**
	 * Same wait-then-call pattern. Pixel coordinates are divided by DPI before they are sent, e.g.
	 * x=300 with DPI 2.0 becomes 150. A null article is sent as the literal null and skips the
	 * listen toggle.
	 */
	public void showArticlePopup(final Article article, final int x, final int y, final String imageServerBaseUrl, final int pageNumber) {
		if (!mIsReady) {
			initProgressDialog();
			HandlerHolder.getHandler().postDelayed(new Runnable() {
				public void run() {	
					if (!mDissmised) {						
						showArticlePopup(article, x, y, imageServerBaseUrl, pageNumber);
					}
				}
			}, 250);
		} else {
			if (mFirstRun && !isShowing() && !mActivity.isFinishing()) {
				show();
				mWebView.setVisibility(View.INVISIBLE);				
			}

			updateNetworkState(false);
			runJavaScript(String.format("TextViewAPI.ShowContextMenu(%s ,{ x:%s, y:%s }, %s)", 
					article != null ? ArticleUtils.articleToJSON(article, imageServerBaseUrl) : "null", (int)(x * 1f / GlobalConfiguration.DPI), (int)(y * 1f / GlobalConfiguration.DPI), pageNumber));
			if (article != null) {
				// Enables or disables the page's listen menu item, sending 1 or 0 from the
				// article's radio flag.
				runJavaScript(String.format("TextViewAPI.enableContextMenuItem('listen', %s)", article.isRadioEnabled() ? 1 : 0));
			}		
		}
	}

	/**
	 * Unlike the article methods, this shows the dialog whenever it is not showing, not only on
	 * first run, and it replaces mSearchParams on each call.
	 */
	public void showSearch(final String searchTerm) {
		if (!mIsReady) {
			initProgressDialog();
			HandlerHolder.getHandler().postDelayed(new Runnable() {
				public void run() {	
					if (!mDissmised) {						
						showSearch(searchTerm);
					}
				}
			}, 250);
		} else {		
			if (!isShowing() && !mActivity.isFinishing()) {
				show();
				mWebView.setVisibility(View.INVISIBLE);
			}

			updateNetworkState(false);	
			mSearchParams = new SearchDbAdapter.SearchParams(searchTerm);
			runJavaScript(String.format("TextViewAPI.ShowAdvSearchDialog(%s)", mSearchParams.toString()), 500);
		}
	}

    /**
     * Same wait-then-call pattern as showSearch, showing the dialog whenever it is hidden and then
     * asking the page to start an opinion.
     */
    public void showAddOpinion() {
        if (!mIsReady) {
            initProgressDialog();
            HandlerHolder.getHandler().postDelayed(new Runnable() {
                public void run() {
                    if (!mDissmised) {
                        showAddOpinion();
                    }
                }
            }, 250);
        } else {
            if (!isShowing() && !mActivity.isFinishing()) {
                show();
                mWebView.setVisibility(View.INVISIBLE);
            }

            updateNetworkState(false);
            runJavaScript("TextViewAPI.addOpinion()", 500);
        }
    }
	
	/**
	 * Clearing mDissmised here re-arms dismiss(), so the next dismissal again hides the page
	 * dialogs and notifies the listener.
	 */
	@Override
	public void show() {
		super.show();
		mFirstRun = false;
		mDissmised = false;
	}
	
	/**
	 * Called from modalReset, from cancelling the progress dialog and from destroy().
	 * super.dismiss() always runs, but the page call and onDismiss run only on the first dismissal
	 * after each show().
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if (!mDissmised) {
			mDissmised = true;
			runJavaScript("TextViewAPI.HideAllDialogs()");
			if (mListener != null) {
				mListener.onDismiss();
			}
		}
	}

	public void updateActionsConfig() {		
		updateActionsConfig(mActionConfig);		
	}
	
	/**
	 * With a library item it sends InitIssue with the issue fields, then the ActionsConfig call
	 * that config.toString() builds. putOpt skips null values, and language and smartVersion are
	 * added only when a layout exists. Without an item it sends an empty config and ignores the
	 * parameter.
	 */
	private void updateActionsConfig(ActionConfig config) {	
		if (mLibraryItem != null) {
			try {
				JSONObject obj = new JSONObject();
				obj.putOpt("id", mLibraryItem.getIssueId());
				obj.putOpt("mid", mLibraryItem.getMessageId());
				obj.putOpt("isRadioAvailable", mLibraryItem.isRadioSupported() ? 1 : 0);
				if (mLibraryItem.getLayout() != null) {
					obj.putOpt("language", mLibraryItem.getLayout().getLanguageCode());
					obj.putOpt("smartVersion", mLibraryItem.getLayout().getVersion());		
				}
				obj.putOpt("title", mLibraryItem.getTitle());
				runJavaScript(String.format("TextViewAPI.InitIssue(%s)", obj.toString()));
			} catch (JSONException e) {		
				// If building the issue JSON fails, InitIssue is skipped but the actions config
				// below is still sent.
				e.printStackTrace();
			}			
			runJavaScript(config.toString());
			
		} else {			
			runJavaScript("TextViewAPI.ActionsConfig({})");
		}
	}
	
	/**
	 * Creates the waiting dialog at most once; modalSet dismisses it and nulls the field.
	 * Cancelling it dismisses the popup, which sets mDissmised and ends the retry loops.
	 */
	private void initProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage(GApp.sInstance.getResources().getString(R.string.dlg_processing));				
			mProgressDialog.show();	
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {					
					dismiss();
				}
			});
		}
	}
	
	/**
	 * When there is no network or the app is in offline mode, the page is told it is offline and
	 * mIsReady is set at once. Otherwise a pool worker fetches the auth ticket and preload data,
	 * reports online with both, or reports offline on an empty ticket or any Throwable. The
	 * finally block sets mIsReady even on failure, so waiting callers always proceed. If the
	 * activity is finishing, the worker does nothing.
	 */
	private void updateNetworkState(final boolean forceUpdate) {		
		if (!NetworkConnectionManager.isNetworkAvailable() || GApp.sInstance.getAppConfiguration().isOfflineMode()) {
			runJavaScript("TextViewAPI.SetOnlineState({state:'offline'})");
			mIsReady = true;
			return;
		}
        GApp.sInstance.getThreadPool().execute(new ThreadPool.TagedRunnable("SmartPopupWindow updateNetworkState"){
			@Override
			public void run() {
				if (!mActivity.isFinishing()){				
					try {
						String authTicket = PRRequests.getAuthTicket(forceUpdate, mService);
						JsonElement preloadedData = PRRequests.getPreloadData(forceUpdate, mService);

						if (!TextUtils.isEmpty(authTicket)) {
							JSONObject obj = new JSONObject();
							try {
								obj.putOpt("state", "online");
								obj.putOpt("ticket", authTicket);
								if (preloadedData != null) {				
									obj.putOpt("preload", preloadedData);	
								}
								runJavaScript(String.format("TextViewAPI.SetOnlineState(%s)", obj.toString()));
							} catch (JSONException e) {		
								e.printStackTrace();
							}
						} else {
							runJavaScript("TextViewAPI.SetOnlineState({ state:'offline'})");
						}
					} catch (Throwable e){
						runJavaScript("TextViewAPI.SetOnlineState({ state:'offline'})");
						e.printStackTrace();
					} finally {
						mIsReady = true;
					}
				}				
			} 
		});		
	}

	/**
	 * Wraps a value as a JSON string literal with quotes and escapes so it can be placed in a
	 * script as a string argument; null becomes the quoted text "null".
	 */
	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value));
	}

	/**
	 * Checks isFinishing when scheduling, and the delayed call checks it again before posting.
	 */
	private void runJavaScript(final String javascript, int delay) {
		if (!mActivity.isFinishing()) {
			HandlerHolder.getHandler().postDelayed(new Runnable() {
				public void run() {	
					runJavaScript(javascript);
				}
			}, delay);
		}
	}

	private void runJavaScript(final String javascript) {		
		if (!mActivity.isFinishing()) {
			// Arguments may carry auth tickets or keys, so only the called function is logged
			int argsStart = javascript.indexOf('(');
			// For example "TextViewAPI.SetOnlineState({...})" is logged as
			// "runJavaScript:TextViewAPI.SetOnlineState".
			Logger.sInstance.log(SmartPopupWindow.class.getSimpleName(), "runJavaScript:" + (argsStart >= 0 ? javascript.substring(0, argsStart) : javascript));
			HandlerHolder.getHandler().post(new Runnable() {
				@Override
				public void run() {	
					// Before KitKat, script runs through a javascript: URL; from KitKat on,
					// evaluateJavascript is used and its result is ignored.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						mWebView.loadUrl(String.format("javascript:%s;", javascript));
					} else {
						mWebView.evaluateJavascript(javascript, null);
					}
				}
			});			
		}
	}
	
	@Override
	public void onReachableChanged() {
		// Passing true pushes a fresh online state to the page if the active service changes.
		updateService(true);
	}
	
	/**
	 * Drops mService if it is no longer registered and keeps it if it is still online. Otherwise
	 * it picks the primary service, then the only registered service, then the first online one.
	 * The finally block reloads network state only when the service changed to a non-null one.
	 * Example: services A and B, no primary, online [B], current A offline: B is chosen and
	 * updateNetworkState runs.
	 */
	private void updateService(boolean reloadOnChanged) {
		if (!ServiceManager.getServices().contains(mService)) {
			mService = null;
		}
		Service oldService = mService;
		try {
			List<Service> services = GApp.sInstance.getServiceReachability().getOnlineServices();				
			if (services.contains(mService)) {
				return;
			}					
			Service service = ServiceManager.getPrimaryService();
			if (service != null) {
				mService = service;
			} else {
				List<Service> allServices = new ArrayList<Service>(ServiceManager.getServices());
				if (allServices.size() == 1) {
					mService = allServices.get(0);
				} else if (services.size() > 0){
					mService = services.get(0);
				}
			}
		} finally {
			if (oldService != mService && mService != null) {
				if (reloadOnChanged) {
					updateNetworkState(false);
				}
			}
		}
	}

	/**
	 * Only while showing, and after 250 ms, runs a page-side adjust call so the page can lay
	 * itself out again for the new configuration.
	 */
	public void onConfigurationChanged(Configuration config) {
		if (isShowing()) {
			HandlerHolder.getHandler().postDelayed(new Runnable() {
				public void run() {	
					runJavaScript("$.nd.alert()._adjust()");
				}
			}, 250);	
		}
	}
	
	/**
	 * Every result goes to the social sign-in manager, if one was used, and to the chrome client;
	 * only a cancelled SP_AUTHORIZE_REQUEST_CODE result is reported to the page.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(mSocialSignInManager != null) {
    		mSocialSignInManager.onActivityResult(requestCode, resultCode, data);
    	}
        if(mFileHandlerWebChromeClient != null) {
        	mFileHandlerWebChromeClient.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == SP_AUTHORIZE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                authorizationCanceled();
            }
        }
	}

    private void authorizationCanceled() {
        runJavaScript("TextViewAPI.authCancelled()");
    }
	
	/**
	 * Bridge object called by the page. WebView runs these methods on its own background thread,
	 * so dialog, view and listener work is posted to the handler.
	 */
	private class Jwindow {
		
		@JavascriptInterface
		public void call(final String url) {			
			Logger.sInstance.log(SmartPopupWindow.class.getSimpleName(), "requestFromHtmlView " + url);
			if (!url.startsWith("http://") && !url.startsWith("https://") ) {
				Hashtable<String, String> params = HttpLocalWebServerBase.getUrlParams(url);	
				// Removing cmd leaves only the command's arguments in params.
				String cmd = params.remove("cmd");	
				// The page asks to be shown: the waiting dialog is closed, the dialog is shown if
				// hidden, and the WebView is revealed 250 ms later.
				if (cmd.equalsIgnoreCase("modalSet")) {	
					HandlerHolder.getHandler().post(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog != null && !mActivity.isFinishing()) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
							if (!isShowing() && !mActivity.isFinishing()) {
								show();
							}
							if (mWebView.getVisibility() != View.VISIBLE) {
								HandlerHolder.getHandler().postDelayed(new Runnable() {
									public void run() {	
										mWebView.setVisibility(View.VISIBLE);
									}
								}, 250);
							}
						}
					});	
				} else if (cmd.equalsIgnoreCase("modalReset")) {						
					if (!mActivity.isFinishing()) {
						HandlerHolder.getHandler().post(new Runnable() {
							@Override
							public void run() {
								dismiss();
							}
						});	
					}
				} else if (cmd.equalsIgnoreCase("init")) {	
					// deviceType is Tablet when SCREEN_SIZE is above 3, and uiLanguage is the
					// default locale language after Language.convertIsoJava2Net.
					String smartview = String.format("{systemName:'%s', deviceModel:'%s', deviceType:'%s', deviceName:'%s', osVer:'%s', manufacturer:'%s', debug:'%s', applycss:'%s', uiLanguage:'%s' }",
							"Android",
							Build.MODEL, 							
							GlobalConfiguration.SCREEN_SIZE > 3 ? "Tablet" :  "Phone", 
							Build.DISPLAY, 
							Build.VERSION.RELEASE,
							Build.MANUFACTURER, 
							0, // Debug, always false
							GApp.sInstance.getString(R.string.smart_flow_custom_css),							
							Language.convertIsoJava2Net(Locale.getDefault().getLanguage()));		
					runJavaScript(String.format("TextViewAPI.Init(%s)", smartview));
					runJavaScript(String.format("TextViewAPI.SetUrlsProvider({serviceUrl:'%s'})", ResourceUrl.ONLINE_SERVICES.getOnlineViewUrl(mService)));
					// Each flag is sent as 1 or 0. IsDeviceAccount is 1 with no service;
					// SFisDisabled is 0 only with the new article view, a library item,
					// left-to-right text and smart flow enabled.
					runJavaScript(String.format("TextViewAPI.Parameters({ IsDeviceAccount:%s, noEventStream:%s, SFisDisabled:%s, enableOpinions:%s, allowDeviceAccountSharing: %s})",
							mService == null || mService.isDeviceAccount() ? "1" : "0",
							AppConfiguration.isSignalRDisabled() ? "1" : "0",
                            (GApp.sInstance.getUserSettings().isNewArticleView() &&
                                    mLibraryItem != null && !mLibraryItem.isRightToLeft() &&
                                    !mLibraryItem.isSmartFlowDisabled()) ? "0" : "1",
							GApp.sInstance.getAppConfiguration().isOpinionEnabled() ? "1" : "0",
							mService != null && GApp.sInstance.getUserSettings().isBookmarksAllowed(mService.getName()) ? "1" : "0"
							));
					// Tells the page about each native social sign-in provider, which it can later
					// request through externalAuthentication.
					for(SocialSingInProvider ssp : GApp.sInstance.getSocialSignInManager().getNativeProviders()) {
						runJavaScript(String.format("TextViewAPI.registerExternalAuthentication('%s')", ssp.getId()));
					}
				} else if (cmd.equalsIgnoreCase("ready")) {		
					// The page has loaded: it gets the issue and actions config, then the online
					// state, and that call sets mIsReady and releases the waiting show methods.
					if (mLibraryItem != null) {
						updateActionsConfig(mActionConfig);
					}
					updateNetworkState(false);
				} else if (cmd.equalsIgnoreCase("updateOnlineState")) {
					// Forces a fresh ticket and preload fetch instead of the default used
					// elsewhere.
					updateNetworkState(true);
				} else if (cmd.equalsIgnoreCase("copy")) {	
					if (mListener != null) {
						HandlerHolder.getHandler().post(new Runnable() {
							@Override
							public void run() {	
								mListener.onCopyClicked();
							}
						});								
					}
				} else if (cmd.equalsIgnoreCase("share") || cmd.startsWith("share.")) {
					// A bare "share" gives no service and does nothing. For "share.X", Email goes
					// through the page: getWaitingData resolves the tokens and the page passes the
					// result back into jwindow.share. Other services go to the listener.
					Sharing.ShareService service = cmd.startsWith("share.") == true ? Sharing.ShareService.tryParse(cmd.replace("share.", "")) : null;
					if (mListener != null && service != null) {
						if (service.equals(Sharing.ShareService.Email)) {	
							runJavaScript(
									"jwindow.share(" + jsString(cmd.replace("share.", "")) + "," +
											"TextViewAPI.getWaitingData(" + jsString(params.get("tokens")) + "))");
						} else {
							final Sharing.ShareService shareService = service;
							HandlerHolder.getHandler().post(new Runnable() {
								@Override
								public void run() {	
									mListener.onShareClicked(shareService);
								}
							});							
						}
					}
				} else if (cmd.equalsIgnoreCase("listen")) {	
					if (mListener != null) {
						HandlerHolder.getHandler().post(new Runnable() {
							@Override
							public void run() {	
								mListener.onListenClicked();
							}
						});								
					}
				} else if (cmd.equalsIgnoreCase("print")) {	
					// Printing is not supported; the command is ignored
				} else if (cmd.equalsIgnoreCase("textview")) {	
					if (mListener != null) {
						HandlerHolder.getHandler().post(new Runnable() {
							@Override
							public void run() {	
								mListener.onTextViewClicked();
							}
						});								
					}
				} else if (cmd.equalsIgnoreCase("pageview")) {
					// When the target issue differs from the current one, or there is no current
					// item, it opens the issue in the newspaper view if it is in the library, else
					// opens the order screen. In both cases it returns without notifying the
					// listener; otherwise it falls through to onTextViewClicked.
					if (params.containsKey("artid") || params.containsKey("issueid")) {
						String articleId = params.get("artid");
						String issueId = params.get("issueid");
						String pageNumber = params.get("page");
						if (!TextUtils.isEmpty(issueId) && 
							(mLibraryItem == null || !mLibraryItem.getIssueId().equals(issueId))) {	
							MyLibraryItem layoutToOpen = GApp.sInstance.getMyLibraryCatalog().findItem(issueId);
							if (layoutToOpen != null) {
								Intent intent = GApp.sInstance.getPageController().getNewspaperView();
								intent.putExtra("issue_id", layoutToOpen.getIssueId());
								intent.putExtra("article_id", articleId);
								intent.putExtra("page_number", pageNumber);
								mActivity.startActivity(intent);
								return;
							} else {
								// The first four characters of the issue id are used as the id for
								// the order screen, and a date parsed from the issue id, if any,
								// is added as yyyy-MM-dd.
								String cid = issueId.substring(0, 4);
								Intent intent = GApp.sInstance.getPageController().getNewOrder(cid);
								Date date = MyLibraryItem.getDateFromIssue(issueId);
								if (date != null) {
									intent.putExtra("new_order_date", new SimpleDateFormat("yyyy-MM-dd").format(date));
								}
								mActivity.startActivity(intent);
								return;
							}
						}
					}
					if (mListener != null) {
						HandlerHolder.getHandler().post(new Runnable() {
							@Override
							public void run() {	
								mListener.onTextViewClicked();
							}
						});								
					}
				} else if (cmd.equalsIgnoreCase("showCatalog")) {	
					HandlerHolder.getHandler().post(new Runnable() {
						@Override
						public void run() {
							mActivity.startActivity(GApp.sInstance.getPageController().getLocalStore());
						}
					});								
				} else if (cmd.equalsIgnoreCase("startSearch")) {	
					// Round trip: the page resolves the tokens with getWaitingData and returns the
					// data through jwindow.getResults('startSearch', ...).
					runJavaScript("jwindow.getResults('startSearch', TextViewAPI.getWaitingData(" + jsString(params.get("tokens")) + "))");
				} else if (cmd.equalsIgnoreCase("bookmarked")) {
					if (params.containsKey("artid")) {
						HandlerHolder.getHandler().post(new Runnable() {
							@Override
							public void run() {	
								// Only an "added" action passes the bookmarkId; any other action
								// passes null.
								mListener.onArticleBookmarked("added".equals(params.get("action")) ? params.get("bookmarkId") : null);
							}
						});	
					}
				} else if (cmd.equals("signIn")) {
                    // Opens the authorization screen; a cancelled result comes back through
                    // onActivityResult as authCancelled.
                    mActivity.startActivityForResult(GApp.sInstance.getPageController().getAuthorization(), SP_AUTHORIZE_REQUEST_CODE);
				} else if (cmd.equals("showUserProfileView")) {
					runJavaScript("jwindow.getResults('showUserProfileView', TextViewAPI.getWaitingData(" + jsString(params.get("tokens")) + "))");
				} else if (cmd.equals("hotzonestatuschanged")) {
					// Requests fresh hot zone state only when the status number the page reports
					// differs from the ordinal of the controller's last status.
					if (GApp.sInstance.getHotzoneController().getLastStatus().ordinal() != Integer.valueOf(params.get("status"))) {
	                    GApp.sInstance.getHotzoneController().getState();
	                }
				} else if (cmd.equals("articleCommentsCountUpdate")) {
					if (mListener != null) {
						HandlerHolder.getHandler().post(new Runnable() {
							@Override
							public void run() {	
								// The count parameter is parsed as an Integer before it reaches
								// the listener.
								mListener.onArticlCommentsCountUpdate(params.get("artid"), Integer.valueOf(params.get("count")));
							}
						});								
					}
				} else if (cmd.equals("opinionAdded")) {
                    if (mListener != null) {
                        HandlerHolder.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.showOpinion(params.get("webName"));
                            }
                        });
                    }
                } else if (cmd.equals("showOpinionView")) {
                    runJavaScript("jwindow.getResults('showOpinionView', " +
                            "TextViewAPI.getWaitingData(" + jsString(params.get("tokens")) + "))");
				} else if (cmd.equals("externalAuthentication")) {
					final String provider = params.get("provider");
					 
					// Keeping the manager lets onActivityResult route the provider's activity
					// results to it. The page receives the token on success or a call with no
					// argument on error.
					mSocialSignInManager = GApp.sInstance.getSocialSignInManager();
					mSocialSignInManager.get(provider).requestPermission(mActivity, mService, new SocialSingInProvider.SocialSingInProviderCallback() {
						
						@Override
						public void onError() {
							runJavaScript("TextViewAPI.processExternalAuth()");
						}

						@Override
						public void onAuthorized(String token) {
							runJavaScript("TextViewAPI.processExternalAuth(" + jsString(token) + ")");
						}
					});

				}
			} else {
				// Every outcome of the OAuth dialog, whether completed, failed or cancelled, ends
				// in the same no-argument processExternalAuth call to the page.
				HandlerHolder.getHandler().post(new Runnable() {
					@Override
					public void run() {
						OAuthAuthorizationDialog oAuthAuthorizationDialog =
								new OAuthAuthorizationDialog(getContext(),  url, new OAuthAuthorization.OAuthListener() {

									@Override
									public void onComplete(Bundle values) {
										runJavaScript("TextViewAPI.processExternalAuth()");
									}

									@Override
									public void onError(String error) {
										runJavaScript("TextViewAPI.processExternalAuth()");
									}

									@Override
									public void onCancel() {
										runJavaScript("TextViewAPI.processExternalAuth()");
									}
								});
						oAuthAuthorizationDialog.setUpWebViewClient(oAuthAuthorizationDialog.new PDAuthorization());
						oAuthAuthorizationDialog.show();
					}
				});
			}
		}

		@JavascriptInterface
		public void share(String sharetype, String data) {
			try {
				Sharing.ShareService shareService = Sharing.ShareService.tryParse(sharetype);
				if (Sharing.ShareService.Email.equals(shareService)) {	
					try {
						SharingNative.shareEmail(mActivity, new JSONObject(data));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		@JavascriptInterface
		public void getResults(final String function, final String data) {
			if (mListener != null) {
				HandlerHolder.getHandler().post(new Runnable() {
					@Override
					public void run() {	
						if ("startSearch".equals(function)) {	
							try {
								mSearchParams.extend(new JSONObject(data));
							} catch (JSONException e) {	
								e.printStackTrace();
							}			
							mListener.searchArticle(mSearchParams);								
							if (mSearchLayout != null) {
								mSearchLayout.setQuery(mSearchParams.getText(), false);
							}	
						} else if ("showUserProfileView".equals(function)) {
							try {
								SearchDbAdapter.SearchParams params = new SearchDbAdapter.SearchParams();
								params.extend(new JSONObject(data));
								mListener.showUserProfile(params);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if ("showOpinionView".equals(function)) {
							try {
								JSONObject obj = new JSONObject(data);
								mListener.showOpinion(obj.getString("opinion"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}); 
			}
		}	
	}
	
	/**
	 * Flags the page reads to decide which actions to offer; toString renders them as a
	 * TextViewAPI.ActionsConfig call.
	 */
	public static class ActionConfig {		
		public boolean vote_disabled = true;
		public boolean printing = true;
		public boolean copying = true;
		public boolean listening = true;
		public boolean generalSharing = true;
		public boolean pageViewing = true;
		public boolean textViewing = true;
		public boolean facebookSharing = true;
		public boolean twitterSharing = true;
		public boolean emailSharing = true;
		public boolean instapaperSharing = true;
		public boolean evernoteSharing = true;
        public boolean onenoteSharing = true;
		public boolean commenting = true;
		public boolean bookmarks = true;

		/**
		 * Each sharing, listening and commenting flag needs a connection, a library item and no
		 * per-item block. The final values are printing and textViewing false and pageViewing
		 * true. Example: a null item gives copying false, vote_disabled true and every sharing
		 * flag and bookmarks false.
		 */
		public static ActionConfig createInstance(MyLibraryItem item, final Service service) {		
			ActionConfig result = new ActionConfig();		
			// Counts as no connection in offline mode, with no service, with an offline service,
			// or when reachability reports offline content available.
			boolean noConnection = GApp.sInstance.getAppConfiguration().isOfflineMode() || service == null || service.isOffline() || GApp.sInstance.getServiceReachability().isOfflineAvailable();					

			result.printing = false;
			result.pageViewing = false;			
			result.textViewing = false;	
			AppConfiguration config = GApp.sInstance.getAppConfiguration();

			// Inverted sense: true turns voting off.
			result.vote_disabled = noConnection || (item == null || item.isVoteDisabled()) || !config.isVoteEnabled();		
			result.copying = item != null && !item.isCopyArticleDisabled();
			result.listening = !noConnection && (item != null && item.isRadioSupported()) && config.isRadioSupported();
			result.generalSharing = !noConnection && (item != null && (!item.isBookmarksRestricted())) && !config.isHideSharing();
			result.facebookSharing = !noConnection && (item != null && (!item.isFacebookDisabled()));
			result.twitterSharing = !noConnection && (item != null && (!item.isTwitterDisabled()));
			result.emailSharing = !noConnection && (item != null && (!item.isArticleEmailSharingDisabled()));
			result.instapaperSharing = !noConnection && (item != null && (!item.isInstapaperDisabled()));
			result.evernoteSharing  = !noConnection && (item != null && (!item.isEvernoteDisabled()));
            result.onenoteSharing  = !noConnection && (item != null && (!item.isOneNoteDisabled()));
			result.commenting  = !noConnection && (item != null && (!item.isCommentsDisabled())) 
					&& GApp.sInstance.getAppConfiguration().isCommentsEnabled();
			result.printing = false;
			result.pageViewing = true;
			result.textViewing = false;			
			// Bookmarks follow generalSharing, so anything that disables general sharing also
			// disables bookmarks.
			result.bookmarks = result.generalSharing && config.isBookmarksEnabled();
			return result;
		}
		
		@Override
		public String toString(){
			// Arguments must stay in placeholder order: bookmarks fills config.ui, vote_disabled
			// fills restrictions, and the rest fill actionsSupported, with onenoteSharing placed
			// after commenting. Booleans render as true or false.
			return String.format("TextViewAPI.ActionsConfig( {" + 
					"config:{ " +
					"ui:{ Bookmarks:{ enable:%s}}" +
					"}, " +
					"restrictions:{ " +
					"vote_disabled:%s " +					
					"}, " +
					"actionsSupported:{ " +
					"printing:%s, " +					
					"copying:%s, " +	
					"listening:%s, " +	
					"generalSharing:%s, " +	
					"pageViewing:%s, " +
					"textViewing:%s, " +
					"facebookSharing:%s, " +
					"twitterSharing:%s, " +
					"emailSharing:%s, " +
					"instapaperSharing:%s, " +
					"evernoteSharing:%s, " +
					"commenting:%s, " +
                    "onenoteSharing:%s " +
					"}})" ,
					bookmarks, 
					vote_disabled, 
					printing,	
					copying, 
					listening,
					generalSharing,
					pageViewing,
					textViewing,
					facebookSharing,
					twitterSharing,
					emailSharing,
					instapaperSharing,
					evernoteSharing,
					commenting,
                    onenoteSharing);
		}
	}
	
	/**
	 * Callbacks from the page bridge reach the listener through handler posts, while onDismiss is
	 * called directly from dismiss() on the caller's thread.
	 */
	public interface ArticlePopupListener {
		void onCopyClicked();
		void onShareClicked(Sharing.ShareService service);
		void onListenClicked();		
		void onArticleBookmarked(String uniqueId);
		void onDismiss();
		void onTextViewClicked();
		void searchArticle(SearchDbAdapter.SearchParams params);
		void showUserProfile(SearchDbAdapter.SearchParams mSearchParams);
		void onArticlCommentsCountUpdate(String id, int count);
        void showOpinion(String webName);
	}
}
