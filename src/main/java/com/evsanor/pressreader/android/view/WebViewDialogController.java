/*
 * Interprets "call?" requests sent from a dialog's web page, carries out app navigation, and
 * decides whether the dialog should close, acting on the dialog only through its listener.
 * Handling is posted to HandlerHolder's handler rather than run on the calling thread. It also
 * listens for network changes after "remindMe". On the first connected event it unregisters and
 * posts a trial notification that opens the main screen.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.HttpLocalWebServerBase;

import java.util.Hashtable;

public class WebViewDialogController implements
		NetworkConnectionManager.NetworkConnectionListener {
  
	/**
	 * WebViewDialog implements this. A missing listener turns every call below into a no-op.
	 */
	public interface WebViewDialogControllerListener {
		void hide(); 
		
		void loadPage(String url); 
		void loadPage(int resourceId); 
		
		void cancelDialog(); 
	} 

	private WebViewDialogControllerListener listener; 
	
	private final Activity activity;
	/**
	 * Read by WebViewDialog's shouldOverrideUrlLoading; it defaults to false, which keeps
	 * navigation inside the WebView.
	 */
	public boolean redirectToExternalBrowser;
	/**
	 * WebViewDialog sets this whenever its cancel settings change.
	 */
	public boolean canHandleCloseDialog = true;

	public WebViewDialogController(Activity activity) {
		this.activity = activity;
	}

	public void setListener(WebViewDialogControllerListener l) {
		listener = l; 
	}
	
	public void onCallInvoked(final String url) {
		if(url.contains("call?")) {
			// Parameters are parsed on the calling thread; only the handling itself is posted.
			final Hashtable<String, String> params = HttpLocalWebServerBase.getUrlParams(url);
			HandlerHolder.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					// Removing "cmd" leaves only the remaining parameters in the table passed
					// along.
					handleWebViewRequest(params.remove("cmd"), params);
				}
			});
		}
	}
	
	public void release() {
	}

  /**
   * Notifying again with the same id replaces the earlier trial notification rather than adding a
   * second one.
   */
  private static final int TRIAL_ID = 500;

  private void handleWebViewRequest(final String request,
      final Hashtable<String, String> params) {
    if (!TextUtils.isEmpty(request)) {
      // By default the dialog hides after a command, including unknown ones. The trial commands
      // and learnMore keep it open. Names are compared ignoring case.
      boolean dissmisDialog = true;

      // These two commands take no action here beyond keeping the dialog open.
      if (request.equalsIgnoreCase("activateFreeTrial")
          || request.equalsIgnoreCase("continueFreeTrial")) {
        dissmisDialog = false;
      } else if (request.equalsIgnoreCase("authorize")) {
        onAuthorize();
      } else if (request.equalsIgnoreCase("learnMore")) {
        onLearnMore();
        dissmisDialog = false;
      } else if (request.equalsIgnoreCase("remindMe")) {
        onRemindMe();
      } else if (request.equalsIgnoreCase("register")) {
        onRegister();
      } else if (request.equalsIgnoreCase("closeDialog")) {
        if (!canHandleCloseDialog) {
          // Returning here also skips the hide below, so a disallowed closeDialog has no effect at
          // all.
          return;
        }
        if (listener != null) {
          // When allowed, the dialog is cancelled and the hide below still runs.
          listener.cancelDialog();
        } 
      } else if (request.equalsIgnoreCase("ok")) {
        // "ok" opens the local store, finishes the activity, then hides the dialog.
        onGotoLocalStore();
      }

      if (dissmisDialog) {
        hide();
      }
    }
  }
	
	private void hide() {
		if (listener != null) {
			listener.hide();
		} 
	}
	
	public void loadPage(String url) {
		if (listener != null) {
			listener.loadPage(url);
		} 
	}
	
	public void loadPage(int resourceId) {
		if (listener != null) {
			listener.loadPage(resourceId);
		} 
	}
	
	private void onGotoLocalStore() {
		activity.startActivity(GApp.sInstance.getPageController().getLocalStore());
		activity.finish();
	}


  private void onRemindMe() {
    // Registration happens before the activity finishes, so the connection callback can still fire
    // afterward.
    NetworkConnectionManager.addListener(this);
    activity.finish();
  }

  private void onLearnMore() {
    loadPage(ResourceUrl.DIALOGS.getLearnMoreOffine().getAbsolutePath());
  }

  private void onAuthorize() {
    activity
        .startActivity(GApp.sInstance.getPageController().getAuthorization());
  }

  private void onRegister() {
	GApp.sInstance.getAnalyticsTracker().pageView("/trial/special_offer/join");

    Intent intent = GApp.sInstance.getPageController().getRegistration();
    // Flag for the registration screen to apply the discount promo code.
    intent.putExtra(
        "apply_discount_promocode",
        true);
    activity.startActivity(intent);
  }

  @Override
  public void onChanged(boolean isConnected) {
    if (isConnected) {
      // Unregistering first means one remindMe produces at most one notification. Disconnect
      // events are ignored and keep the listener registered.
      NetworkConnectionManager.removeListener(this);

      String title = GApp.sInstance
          .getString(R.string.app_name);
      String text = GApp.sInstance.getString(
          R.string.start_your_pressreader_trial,
          GApp.sInstance.getString(R.string.app_name));

      Intent notificationIntent = GApp.sInstance.getPageController().getMain();
      // These flags bring an existing main activity to the front instead of stacking a new one.
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);

      PendingIntent contentIntent = PendingIntent.getActivity(GApp.sInstance
          .getApplicationContext(), 0, notificationIntent, 0);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(
          GApp.sInstance).setContentTitle(title).setContentText(text)
          .setSmallIcon(R.drawable.launchicon).setContentIntent(contentIntent)
          .setAutoCancel(true).setOnlyAlertOnce(true);

      NotificationManager nm = (NotificationManager) GApp.sInstance
          .getSystemService(Context.NOTIFICATION_SERVICE);
      nm.notify(TRIAL_ID, builder.build());
    }
  }
	
}
