/*
 * Walks a signed-in reader from an order screen through the bundle offer to a bought bundle, under
 * Robolectric against a local delivery server. The test signs in with the server address passed
 * explicitly, opens the order screen for title 1001, waits for its calendar to choose a date, and
 * follows each started intent by building the next activity from it. Server state is changed
 * part-way with setBundlePaid, so the same confirm tap first fails and then succeeds. Every wait
 * pumps the looper against a wall-clock deadline, and the server is stopped in a finally block.
 */
package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;
import com.evsanor.pressreader.android.view.CalendarView;
import com.pressplus.android.PressPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bundles, from an unpaid order of a signed-in reader to the bundle screen and a purchase. */
@RunWith(RobolectricTestRunner.class)
public class BundleTest {

    /**
     * An unpaid order offers Subscribe, which opens se.BundleActivity on the title's bundles (both of
     * the stand-in's hold it). Bundle 501 is chosen and confirmed: unpaid, the app's card error;
     * once the server has the purchase (setBundlePaid), confirming buys it and the screen closes.
     * Ordering the title again then queues the issue in the library: the bundle covers it.
     */
    @Test
    public void subscribeFromAnUnpaidOrder() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            // The server-address extra points this sign-in at the local server.
            Activity signIn = Robolectric.buildActivity(Authorization.class, GApp.sInstance.getPageController().getAuthorization()
                    .putExtra(PageController.AuthorizationParams.EXTRA_SERVER_URL, server.url())).setup().get();
            ((EditText) signIn.findViewById(R.id.authorization_user_name)).setText("reader@example.com");
            ((EditText) signIn.findViewById(R.id.authorization_password)).setText("reader-pass");
            signIn.findViewById(R.id.authorization_btn_authorize).performClick();
            // Sign-in completes on background work; the screen finishing within 15 seconds is the
            // sign that it succeeded.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && !signIn.isFinishing()) {
                AppHost.runLooper();
            }
            assertTrue("not signed in", signIn.isFinishing());

            Newspaper title = GApp.sInstance.getNewspaperProvider().getNewspaper("1001");
            Activity order = Robolectric.buildActivity(NewOrder.class, GApp.sInstance.getPageController().getNewOrder(title, "")).setup().get();
            CalendarView calendar = (CalendarView) order.findViewById(R.id.calendarView);
            end = System.currentTimeMillis() + 20000;
            // The calendar chooses a date only after the issue dates load, allowing 20 seconds;
            // the order needs that date.
            while (System.currentTimeMillis() < end && calendar.getSelectedDate() == null) {
                AppHost.runLooper();
            }
            PressPlus.GetInstance().setPaidForTest(true); // metering lets the order through to the server
            order.findViewById(R.id.order_btn_ok).performClick();
            Dialog offer = AppHost.awaitDialog(null);
            // The offer is recognised by its not-in-subscription message, and its positive button
            // leads to the bundle screen.
            assertTrue(AppHost.visibleTexts(offer.getWindow().getDecorView()).contains(app.getString(R.string.dlg_smart_not_in_subscription)));
            ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // One looper pass lets the button's handler start the next activity.
            AppHost.runLooper();
            Intent next = shadowOf(order).getNextStartedActivity();
            assertEquals(BundleActivity.class.getName(), next.getComponent().getClassName());

            Activity bundles = Robolectric.buildActivity(BundleActivity.class, next).setup().get();
            ViewGroup list = (ViewGroup) bundles.findViewById(R.id.bundle_list);
            end = System.currentTimeMillis() + 15000;
            // The list becomes visible once the bundles have loaded.
            while (System.currentTimeMillis() < end && list.getVisibility() != View.VISIBLE) {
                AppHost.runLooper();
            }
            List<String> names = new ArrayList<>();
            View fixed = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                // Only children tagged with a Bundle are bundle rows. The row for bundle 501 is
                // remembered; if several rows carried that id, the last one would be kept.
                if (list.getChildAt(i).getTag() instanceof Bundle) {
                    Bundle bundle = (Bundle) list.getChildAt(i).getTag();
                    names.add(bundle.getName());
                    fixed = "501".equals(bundle.getId()) ? list.getChildAt(i) : fixed;
                }
            }
            // Sorted because only the set of names is checked, not the order of the rows.
            Collections.sort(names);
            assertEquals(Arrays.asList("All daily newspapers", "Pick your titles"), names);

            // fixed stays null if no row had id 501, and this click would then throw.
            fixed.performClick();
            View confirm = bundles.findViewById(R.id.invoice_confirm_button);
            end = System.currentTimeMillis() + 15000;
            // isShown also needs every ancestor to be visible, so this waits until the section
            // holding the confirm button is on screen.
            while (System.currentTimeMillis() < end && !confirm.isShown()) {
                AppHost.runLooper();
            }
            confirm.performClick();
            // The earlier offer dialog is passed so that it is not taken for this card error.
            Dialog error = AppHost.awaitDialog(offer);
            assertTrue(AppHost.visibleTexts(error.getWindow().getDecorView()).contains(app.getString(R.string.error_request_access_result_102)));
            error.dismiss();

            server.setBundlePaid("501", true);
            // The same confirm button is tapped again, without reopening the screen.
            confirm.performClick();
            end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && !bundles.isFinishing()) {
                AppHost.runLooper();
            }
            assertTrue("the bundle was not bought", bundles.isFinishing());

            // back on the order screen: the bought bundle holds 1001, so the order queues the issue in the library
            Date date = calendar.getSelectedDate();
            // The date read before this tap keys the library lookup, so the item found is the
            // issue just ordered.
            order.findViewById(R.id.order_btn_ok).performClick();
            end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && GApp.sInstance.getMyLibraryCatalog().findItem("1001", date) == null) {
                AppHost.runLooper();
            }
            MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem("1001", date);
            assertNotNull("the bundle does not cover the issue", item);
            item.pauseDownloading(); // the licence stays refused: the download ends with this test
            // A last looper pass lets the pause take effect before the server stops.
            AppHost.runLooper();
        } finally {
            server.stop();
        }
    }
}
