/*
 * Signs in and out against a local delivery stub. The app is prepared against the stub and started
 * to the store, then the sign-in screen is filled in and submitted. The accounts screen, opened
 * from the page controller's intent, is checked for the user name and then used to sign out. Each
 * wait runs the looper until the screen finishes or 15 seconds pass, so a stalled request fails
 * the next assertion instead of hanging. The stub is stopped in finally, even when an assertion
 * fails.
 */
package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The accounts screen, opened with the page controller's intent after signing in on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * The signed-in account shows with its sign-in name; signing out through the screen (sign-out row,
     * then yes) closes it and leaves no registered primary account.
     */
    @Test
    public void showAndSignOut() throws Exception {
        // Started first, because both the app's preparation and the sign-in intent need its
        // address.
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            // The extra sends the sign-in request to the stub rather than to the address built
            // into the page controller's intent.
            Intent signIn = GApp.sInstance.getPageController().getAuthorization()
                    .putExtra(PageController.AuthorizationParams.EXTRA_SERVER_URL, server.url());
            Activity authorization = Robolectric.buildActivity(Authorization.class, signIn).setup().get();
            ((EditText) authorization.findViewById(R.id.authorization_user_name)).setText("reader@example.com");
            ((EditText) authorization.findViewById(R.id.authorization_password)).setText("reader-pass");
            authorization.findViewById(R.id.authorization_btn_authorize).performClick();
            // The deadline is wall-clock time, since the reply comes from the stub's own thread
            // and has to be delivered through the looper on each pass.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && !authorization.isFinishing()) {
                AppHost.runLooper();
            }
            // Signing in has worked only if a primary service now exists and reports a registered
            // user.
            Service primary = ServiceManager.getPrimaryService();
            assertTrue(primary != null && primary.isRegisteredUser());

            Activity accounts = Robolectric.buildActivity(Accounts.class, GApp.sInstance.getPageController().getAccounts())
                    .setup().get();
            AppHost.runLooper();
            View root = accounts.getWindow().getDecorView();
            // The message lists every visible text, so a failure shows what the screen held in
            // place of the name.
            assertTrue(AppHost.visibleTexts(root).toString(), AppHost.visibleTexts(root).contains("reader@example.com"));

            ListView list = StoreStart.find(root, ListView.class);
            ListAdapter adapter = list.getAdapter();
            // Stays -1 unless a row matches; if several rows carry the sign-out label, the last
            // one is used.
            int signOut = -1;
            for (int i = 0; i < adapter.getCount(); i++) {
                // This edition shows each detail row's description in the title's place (the label under it).
                Object item = adapter.getItem(i);
                if (item instanceof Accounts.CheckedCommonListItem
                        && app.getString(R.string.sign_out).equals(((Accounts.CheckedCommonListItem) item).getDescription())) {
                    signOut = i;
                }
            }
            assertTrue(signOut >= 0);
            // The row's view comes from the adapter, as the list would build it, so the screen's
            // item-click handling runs as it does after a tap.
            list.performItemClick(adapter.getView(signOut, null, list), signOut, adapter.getItemId(signOut));
            AppHost.runLooper();
            // The sign-out click shows a confirmation dialog; the latest dialog shown is taken to
            // be that one.
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(confirm.isShowing());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The sign-out also goes through the stub, so this waits the same way until the
            // accounts screen closes itself.
            end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && !accounts.isFinishing()) {
                AppHost.runLooper();
            }
            assertTrue(accounts.isFinishing());
            primary = ServiceManager.getPrimaryService();
            assertFalse(primary != null && primary.isRegisteredUser());
            // Checks every service, not only the primary one, so the account's name is not left
            // behind anywhere.
            for (Service service : ServiceManager.getServices()) {
                assertFalse("reader@example.com".equals(service.getUserName()));
            }
        } finally {
            server.stop();
        }
    }
}
