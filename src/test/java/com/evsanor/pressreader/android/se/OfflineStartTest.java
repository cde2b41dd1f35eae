/*
 * Launches Main with no reachable server and checks how the start ends in two cases. When the
 * device can't be authorized, a retry-or-cancel dialog appears; when the active network is
 * cleared, a non-cancelable offline WebViewDialog appears. A shared awaitDialog helper polls for
 * the latest shown dialog, advancing the main looper's clock when the offline page is expected.
 * The third test reads the offline HTML pages and runs each send('...') command found in them
 * through the dialog's jwindow bridge. It requires each command to close the dialog or load
 * another page.
 */
package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.view.WebViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start from the launcher with no server to go to (the built-in address reaches no server): the app's own error handling ends
 * the start, with its retry-or-cancel dialog when the device can't be authorized and with its offline
 * page when there is no network.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    @Test
    public void unauthorizedDeviceGetsRetryOrCancelAndCancelEndsTheStart() throws Exception {
        Application app = AppHost.prepare();
        Activity main = Robolectric.buildActivity(Main.class, AppHost.launchIntent(app)).setup().get();

        // The clock is not advanced here, since the authorization error needs no timed delay.
        AlertDialog dialog = (AlertDialog) awaitDialog(false);
        assertEquals(app.getString(R.string.error_device_authorization),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.btn_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.btn_cancel), cancel.getText().toString());
        // With no services registered, the failed authorization has left the service list empty.
        assertEquals(0, ServiceManager.getServicesCount());

        cancel.performClick();
        AppHost.runLooper();
        // Cancel must finish Main itself, which ends the start.
        assertTrue(main.isFinishing());
    }

    @Test
    public void noNetworkShowsTheOfflinePageAndClosingItEndsTheStart() throws Exception {
        Application app = AppHost.prepare();
        // Clearing the active network sends the start to the offline page instead of to the
        // authorization dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity main = Robolectric.buildActivity(Main.class, AppHost.launchIntent(app)).setup().get();

        Dialog dialog = awaitDialog(true);
        assertTrue(dialog instanceof WebViewDialog);
        // The dialog can't be cancelled, so only an explicit dismiss, as here, closes it, and that
        // dismiss finishes Main.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.dismiss();
        AppHost.runLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void everyButtonOfTheOfflinePagesIsACommandTheDialogActsOn() throws Exception {
        Application app = AppHost.prepare();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity main = Robolectric.buildActivity(Main.class, AppHost.launchIntent(app)).setup().get();
        assertTrue(awaitDialog(true) instanceof WebViewDialog);

        // Both the start page and the learn-more page are scanned for their buttons.
        File learnMore = ResourceUrl.DIALOGS.getLearnMoreOffine();
        for (File page : new File[] {ResourceUrl.DIALOGS.getStartDocumentOffline(), learnMore}) {
            // Group 1 of each match is the command word inside send('...'); for example,
            // send('learnMore') yields learnMore. Only word characters are captured.
            Matcher button = Pattern.compile("send\\('(\\w+)'\\)").matcher(new String(Files.readAllBytes(page.toPath()), "UTF-8"));
            while (button.find()) {
                // the offline dialog as Main makes it; the learn-more page is reached through its button
                WebViewDialog dialog = WebViewDialog.createOffline(main);
                dialog.show();
                WebView webView = (WebView) dialog.findViewById(R.id.webView);
                if (page.equals(learnMore)) {
                    // Reaches the learn-more page through its button first, so the command runs on
                    // the page it belongs to.
                    call(webView, "learnMore");
                }
                // The URL loaded before the command, compared afterwards to detect a page change.
                String shown = shadowOf(webView).getLastLoadedUrl();
                call(webView, button.group(1));
                assertTrue(button.group(1) + " on " + page.getName() + " closes the dialog or opens another page",
                        !dialog.isShowing() || !shown.equals(shadowOf(webView).getLastLoadedUrl()));
            }
        }
    }

    /** What a page's send(command) does: the dialog's jwindow bridge gets "call?cmd=<command>". */
    private static void call(WebView webView, String command) throws Exception {
        // The bridge is taken from the WebView's shadow, and its call method is invoked by
        // reflection; setAccessible lets the call succeed even if the bridge's class is not
        // public.
        Object jwindow = shadowOf(webView).getJavascriptInterface("jwindow");
        Method call = jwindow.getClass().getMethod("call", String.class);
        call.setAccessible(true);
        call.invoke(jwindow, "call?cmd=" + command);
        // Running the looper lets whatever the command posts take effect before the caller checks
        // the dialog.
        AppHost.runLooper();
    }

    /** The first dialog shown, within 30 s; the offline page comes after a delay, for which the main looper's clock is run on. */
    private static Dialog awaitDialog(boolean runClock) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            AppHost.runLooper();
            if (runClock) {
                // Moves the main looper's clock 500 ms ahead on each pass, so delayed posts such
                // as the offline page become due without real waiting.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            // Only the latest dialog counts, and only while it is showing; a dismissed earlier
            // dialog is ignored.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
        }
        // fail throws an AssertionError, so the null return after it is never reached.
        fail("no dialog shown");
        return null;
    }
}
