/*
 * Drives the app's sign-in screen under Robolectric against a local delivery server. Each test
 * starts the server, prepares the app and brings it to the store screen, then builds the
 * Authorization activity from the intent the drawer header starts or from the page controller's
 * intent. Outcomes are read from the primary service, from dialogs returned by AppHost.awaitDialog
 * and from the texts visible in a view tree. Background work is advanced by pumping the looper
 * until a condition holds or a wall-clock deadline passes. Each test stops its own server in a
 * finally block, so a failed assertion does not leave it running.
 */
package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;
import com.evsanor.pressreader.android.view.DrawerLayoutEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in on the sign-in screen that the drawer's profile header opens (no server address: the app's built-in one). */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {

    /**
     * A wrong password leaves the screen open with the app's error and nobody signed in; the right
     * one signs the account in to the primary service, closes the screen with RESULT_OK, and the
     * drawer's header shows the account.
     */
    @Test
    public void signInFromTheDrawersProfileHeader() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            LocalStore store = StoreStart.startToStore(app, server);
            // The account view sits two levels below the clickable profile header, so climbing two
            // parents reaches the view whose click opens the sign-in screen; a change in that
            // nesting would send the click to the wrong view.
            View header = (View) store.findViewById(R.id.account).getParent().getParent();
            header.performClick();
            // The header starts the screen through the application context, so the intent is read
            // from the application's shadow, not from an activity's.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(Authorization.class.getName(), intent.getComponent().getClassName());
            // setup() creates, starts, resumes and shows the activity, so the form fields exist
            // before signIn fills them.
            Activity screen = Robolectric.buildActivity(Authorization.class, intent).setup().get();

            signIn(screen, "reader@example.com", "wrong-pass");
            Dialog error = AppHost.awaitDialog(null);
            assertTrue(AppHost.visibleTexts(error.getWindow().getDecorView()).contains(app.getString(R.string.error_user_authorization)));
            assertFalse(screen.isFinishing());
            Service primary = ServiceManager.getPrimaryService();
            // Having no primary service at all also counts as nobody signed in, hence the null
            // check inside the assertion.
            assertFalse(primary != null && primary.isRegisteredUser());
            // Dismissed so that the second attempt starts with no error dialog on screen.
            error.dismiss();

            signIn(screen, "reader@example.com", "reader-pass");
            // Sign-in finishes on background work, so the looper is pumped until the screen
            // finishes or 15 seconds pass; a timeout falls through to the assertion below and
            // fails there.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && !screen.isFinishing()) {
                AppHost.runLooper();
            }
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            primary = ServiceManager.getPrimaryService();
            assertNotNull(primary);
            assertTrue(primary.isRegisteredUser());
            assertEquals("reader@example.com", primary.getUserName());

            View drawer = header;
            // Walks up from the header to the enclosing DrawerLayoutEx; the loop assumes the
            // header lies inside one.
            while (!(drawer instanceof DrawerLayoutEx)) {
                drawer = (View) drawer.getParent();
            }
            ((DrawerLayoutEx) drawer).refreshData(); // as opening the drawer does
            // The header shows the account's name only after the refresh completes, so it is
            // polled the same way as the sign-in.
            end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && !AppHost.visibleTexts(header).contains("Alex Reader")) {
                AppHost.runLooper();
            }
            assertTrue(AppHost.visibleTexts(header).contains("Alex Reader"));
        } finally {
            server.stop();
        }
    }

    /**
     * Social sign-in on the screen opened without a server address: it shows a button for each
     * provider the stand-in's ExternalAuth/GetSocialNetworks lists (facebook, twitter). Facebook's
     * SDK stand-in fails, and the app shows its sign-in error; the edition's own Gigya sign-in fails
     * too, and the screen comes back with the app's social sign-in error.
     */
    @Test
    public void socialSignInEndsInTheAppsError() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            long end = System.currentTimeMillis() + 15000;
            // The provider list arrives from the server after start-up, so the screen is opened
            // only once the list is non-empty.
            while (System.currentTimeMillis() < end && GApp.sInstance.getSocialSignInManager().getSocialLoginProviders().isEmpty()) {
                AppHost.runLooper();
            }
            Activity screen = Robolectric.buildActivity(Authorization.class, GApp.sInstance.getPageController().getAuthorization()).setup().get();
            ViewGroup providers = (ViewGroup) screen.findViewById(R.id.social_signin_container);
            // Each child of the container is one provider button tagged with the provider's key,
            // in the order the server lists them.
            assertEquals(2, providers.getChildCount());
            assertEquals("facebook", providers.getChildAt(0).getTag());
            assertEquals("twitter", providers.getChildAt(1).getTag());

            providers.getChildAt(0).performClick();
            Dialog error = AppHost.awaitDialog(null);
            assertTrue(AppHost.visibleTexts(error.getWindow().getDecorView()).contains(app.getString(R.string.error_user_authorization)));
            error.dismiss();
            // Dereferenced without a null check, so this assumes a primary service exists once the
            // store has started.
            assertFalse(ServiceManager.getPrimaryService().isRegisteredUser());

            View gigya = screen.findViewById(R.id.authorization_social_account);
            // The separate social-account button must be visible before it can be tapped.
            assertEquals(View.VISIBLE, gigya.getVisibility());
            gigya.performClick();
            // One looper pass lets the click start the next screen.
            AppHost.runLooper();
            Intent again = shadowOf(app).getNextStartedActivity();
            assertEquals(Authorization.class.getName(), again.getComponent().getClassName());
            // The failed social sign-in starts the sign-in screen again; building it from that
            // intent is what shows the social error dialog.
            Robolectric.buildActivity(Authorization.class, again).setup();
            error = AppHost.awaitDialog(null);
            assertTrue(AppHost.visibleTexts(error.getWindow().getDecorView())
                    .contains(app.getString(R.string.error_unexpected_social_network_authentication)));
        } finally {
            server.stop();
        }
    }

    /**
     * Twitter, a web provider: its sign-in dialog shows the stand-in's page (no outside sign-in service
     * here), whose one link, the dialog's close command, ends in the app's sign-in error.
     */
    @Test
    public void webSignInPageClosesWithTheAppsError() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            AppHost.waitFor(() -> !GApp.sInstance.getSocialSignInManager().getSocialLoginProviders().isEmpty());
            Activity screen = Robolectric.buildActivity(Authorization.class, GApp.sInstance.getPageController().getAuthorization()).setup().get();
            ((ViewGroup) screen.findViewById(R.id.social_signin_container)).getChildAt(1).performClick();
            // The second provider opens a dialog whose content view holds the WebView as its first
            // child.
            Dialog dialog = AppHost.awaitDialog(null);
            WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            URI shown = URI.create(shadowOf(web).getLastLoadedUrl());
            String page;
            // The WebView does not fetch pages under Robolectric, so the URL it was last told to
            // load is read directly to get the page the server serves.
            try (InputStream in = shown.toURL().openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Only the first href attribute is taken; the page is expected to hold a single link.
            Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
            assertTrue(page, link.find());
            // Resolving against the shown URL turns a relative href into an absolute one before
            // the WebViewClient receives it.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shown.resolve(link.group(1)).toString()); // the link, tapped
            // The web dialog is passed so that it is not taken for the error dialog that follows
            // it.
            Dialog error = AppHost.awaitDialog(dialog);
            assertTrue(AppHost.visibleTexts(error.getWindow().getDecorView()).contains(app.getString(R.string.error_user_authorization)));
        } finally {
            server.stop();
        }
    }

    /**
     * Fills both fields and taps the authorize button; it returns at once, so callers wait for the
     * outcome themselves.
     */
    private static void signIn(Activity screen, String user, String password) {
        ((EditText) screen.findViewById(R.id.authorization_user_name)).setText(user);
        ((EditText) screen.findViewById(R.id.authorization_password)).setText(password);
        screen.findViewById(R.id.authorization_btn_authorize).performClick();
    }
}
