/*
 * Shows a full-screen translucent dialog whose WebView displays either URL/file pages or raw HTML
 * resources, and keeps its own back stack of loaded pages. Scripts in the page reach Java through
 * the "jwindow" object, whose call method passes requests to a WebViewDialogController. The
 * controller acts back on the dialog through the listener set in init: loading pages, cancelling,
 * or releasing and dismissing. After each page finishes, the dialog runs ResourceManager.init in
 * the page with the device language. Release clears the WebView client, blanks the page and drops
 * the controller, after which calls from the page are ignored.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.InputStream;
import java.util.Locale;
import java.util.Stack;

public class WebViewDialog extends Dialog {

  /**
   * Kept alongside the superclass's flag so that updateCancelableState and
   * setCanceledOnTouchOutside can read it.
   */
  private boolean mCancelable = true;
  /**
   * Every loadPage pushes one entry, and goBack pops two, because reloading the previous page
   * pushes it again.
   */
  private final Stack<WebViewHistoryItem> mWebViewHistory = new Stack<WebViewHistoryItem>();

  public View mWebviewDialogLayoutRoot;

  private WebView mWebView;
  private WebViewDialogController webViewController;
  private final Activity activity;

  private WebViewDialog(final Activity activity) {
    super(activity, android.R.style.Theme_Translucent_NoTitleBar);
    this.activity = activity;
    // init must run before setCancelable, because updateCancelableState writes into the controller
    // that init creates.
    init();

    this.setCancelable(false);
  }

  public WebViewDialog(final Activity activity, String page) {
    this(activity);
    // The call goes through the controller's listener back into this dialog's loadPage, which
    // records the page in history.
    webViewController.loadPage(page);
  }

  final Jwindow jwindow = new Jwindow();

  @SuppressLint("AddJavascriptInterface")
  private void init() {
    webViewController = new WebViewDialogController(this.activity);

    LayoutInflater layoutInflater = LayoutInflater.from(activity);
    View dialogView = layoutInflater.inflate(R.layout.webview_dialog_layout,
        null);
    this.setContentView(dialogView);

    mWebviewDialogLayoutRoot = findViewById(R.id.layout_root);

    mWebView = (WebView) findViewById(R.id.webView);
    // A fully transparent background lets the translucent theme show through.
    mWebView.setBackgroundColor(0x00FFFFFF);
    mWebView.getSettings().setJavaScriptEnabled(true);
    // WebView runs JavascriptInterface methods on a background thread, which is why the controller
    // posts its handling to a Handler.
    mWebView.addJavascriptInterface(jwindow, "jwindow");

    mWebView.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
        // Only the first two letters of the language are kept. For Chinese the full locale string,
        // such as zh_TW, is used so the region survives.
        String lang = Locale.getDefault().getLanguage().substring(0, 2);
        if (lang.equals("zh")) {
          lang = Locale.getDefault().toString();
        }

        // evaluateJavascript exists only from API 19; older versions run the script through a
        // javascript: URL.
        if (Build.VERSION.SDK_INT < 19) {
          mWebView.loadUrl("javascript:ResourceManager.init('" + Language.convertIsoJava2Net(lang) + "')");
        } else {
          mWebView.evaluateJavascript("ResourceManager.init('" + Language.convertIsoJava2Net(lang) + "')", null);
        }
        super.onPageFinished(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (webViewController != null) {
          if (webViewController.redirectToExternalBrowser && url != null && url.length() != 0) {
            if (!url.trim().toLowerCase().startsWith("http") && !url.trim().toLowerCase().startsWith("www")) {
              url = "http://" + url;
            }
            getContext().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
          }
        }
        return super.shouldOverrideUrlLoading(view, url);
      }

    });

    mWebView.setWebChromeClient(new WebChromeClient());
    webViewController.setListener(new WebViewDialogController.WebViewDialogControllerListener() {
      @Override
      public void loadPage(String url) {
        WebViewDialog.this.loadPage(url);
      }

      @Override
      public void loadPage(int resourceId) {
        WebViewDialog.this.loadPage(resourceId);
      }

      @Override
      public void hide() {
        // Release runs at once; the dismiss is posted to run afterwards on the shared handler.
        release();
        HandlerHolder.getHandler().post(new Runnable() {
          @Override
          public void run() {
            WebViewDialog.this.dismiss();
          }
        });
      }

      @Override
      public void cancelDialog() {
        WebViewDialog.this.cancel();
      }
    });

    mWebviewDialogLayoutRoot.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps on the root layout close the dialog only when cancel-on-touch-outside is enabled.
        if (canceledOnTouchOutside) {
          WebViewDialog.this.cancel();
        }
      }
    });

  }

  public WebViewDialogController getWebViewDialogController() {
    return webViewController;
  }

  /**
   * Defaults to false, so taps on the root do nothing until this is enabled.
   */
  private boolean canceledOnTouchOutside;

  @Override
  public void setCancelable(boolean cancelable) {
    super.setCancelable(cancelable);
    mCancelable = cancelable;
    updateCancelableState();
  }

  private void updateCancelableState() {
    // The page's closeDialog command is honored only when one of the two cancel paths is enabled.
    webViewController.canHandleCloseDialog = (canceledOnTouchOutside || mCancelable);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back navigates the dialog's own history first. Default handling, which cancels only when
      // cancelable, runs only when there is no earlier page.
      return !goBack() && super.onKeyDown(keyCode, event);
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public void setCanceledOnTouchOutside(boolean cancel) {
    // Enabling outside cancel also forces the dialog to be cancelable.
    if (cancel && !mCancelable) {
      setCancelable(true);
    }
    super.setCanceledOnTouchOutside(cancel);
    canceledOnTouchOutside = cancel;
    updateCancelableState();
  }

  /**
   * Clearing the client stops onPageFinished and the redirect logic. Nulling the controller makes
   * Jwindow.call a no-op. Hide and detach can both call this; the null checks make a second call
   * do nothing.
   */
  private void release() {
    if (mWebView != null) {
      mWebView.setWebViewClient(null);
      mWebView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8",
          null);
    }
    if (webViewController != null) {
      webViewController.release();
    }
    webViewController = null;
  }

  @Override
  public void onDetachedFromWindow() {
    release();
    super.onDetachedFromWindow();
  }

  private boolean goBack() {
    boolean ret = false;
    // With history [A, B], B is popped, then A is popped and reloaded, which pushes A again and
    // leaves [A]. The result is false when there is one page or none.
    if (mWebViewHistory.size() > 1) {
      ret = true;
      // Drop the current page; loading the previous one pushes it again
      mWebViewHistory.pop();
      WebViewHistoryItem item = mWebViewHistory.pop();

      // Each entry holds either a URL or a resource id; the URL takes precedence when present.
      if (item.mUrl != null) {
        loadPage(item.mUrl);
      } else {
        loadPage(item.mResourceId);
      }

    }
    return ret;
  }

  private void loadPage(String scriptFullPath) {
    WebViewHistoryItem item = new WebViewHistoryItem();
    item.mUrl = scriptFullPath;
    mWebViewHistory.push(item);
    if (scriptFullPath.toLowerCase().startsWith("http"))
      mWebView.loadUrl(scriptFullPath);
    else {
      mWebView.loadUrl("file://"
          + (scriptFullPath.startsWith("/") ? "" : "/") + scriptFullPath);
    }
  }

  private void loadPage(int resourceId) {
    // A resource id of zero is ignored entirely: nothing is pushed and nothing is loaded.
    if (resourceId != 0) {
      StringBuilder fileText = new StringBuilder();
      InputStream inputStream = null;
      try {
        inputStream = GApp.sInstance.getResources().openRawResource(resourceId);
        fileText = FileUtil.readStream(inputStream);
      } catch (Throwable e) {
        e.printStackTrace();
      } finally {
        FileUtil.closeStream(inputStream);
      }
      WebViewHistoryItem item = new WebViewHistoryItem();
      item.mResourceId = resourceId;
      mWebViewHistory.push(item);
      // The asset base URL lets relative references in the HTML resolve against the app's assets.
      mWebView.loadDataWithBaseURL("file:///android_asset/",
          fileText.toString(), "text/html", "utf-8", null);
    }
  }

  public static WebViewDialog createOffline(Activity activity) {
    WebViewDialog dialog = new WebViewDialog(activity,
        ResourceUrl.DIALOGS.getStartDocumentOffline().getAbsolutePath());
    // With both cancel paths off, outside taps and the page's closeDialog do nothing. The back key
    // only steps through history.
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  private static class WebViewHistoryItem {
    public String mUrl;
    public int mResourceId;
  }

  private class Jwindow {
    @JavascriptInterface
    public void call(String url) {

      // Once released, the controller is null and page calls are dropped.
      if (WebViewDialog.this.webViewController != null) {
        WebViewDialog.this.webViewController.onCallInvoked(url);
      }
    }
  }

}
