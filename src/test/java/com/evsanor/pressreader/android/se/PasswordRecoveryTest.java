/*
 * Checks the sign-in screen's password recovery against a running DeliveryServer. The test
 * prepares the app, reaches the store, opens Authorization with the page controller's
 * authorization intent, enters an e-mail and clicks the recovery button. It then runs the main
 * looper until the latest showing dialog carries a non-empty message. It expects that message to
 * be the app's password_recovery_success text.
 */
package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Password recovery from the sign-in screen: the server sends the instructions to a known account. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {

    @Test
    public void recoveryOfAKnownAccountShowsTheInstructionsWereSent() throws Exception {
        // The server comes first because AppHost.prepare and StoreStart.startToStore both take it.
        // The finally block stops it even when an assertion fails.
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            Activity screen = Robolectric.buildActivity(Authorization.class, GApp.sInstance.getPageController().getAuthorization())
                    .setup().get();
            ((EditText) screen.findViewById(R.id.recovery_user_name)).setText("reader@example.com");
            screen.findViewById(R.id.recovery_btn_recovery).performClick();

            Dialog shown = null;
            // The wait has a 20 s wall-clock deadline. Each pass calls AppHost.runLooper so queued
            // main-thread work can move on before the latest dialog is checked again.
            long end = System.currentTimeMillis() + 20000;
            while (shown == null && System.currentTimeMillis() < end) {
                AppHost.runLooper();
                Dialog latest = ShadowDialog.getLatestDialog();
                // A dialog counts only while it is showing and has a text view under
                // android.R.id.message. A dismissed dialog, or one without a message view, gives
                // null, and the loop keeps waiting.
                TextView message = latest == null || !latest.isShowing() ? null : (TextView) latest.findViewById(android.R.id.message);
                if (message != null && message.getText().length() > 0) { // not the progress shown while it is sent
                    shown = latest;
                }
            }
            // If 20 s pass without such a dialog, shown is still null and the test fails here with
            // this message, before the cast below is reached.
            assertNotNull("no answer shown", shown);
            assertEquals(app.getString(R.string.password_recovery_success),
                    ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
