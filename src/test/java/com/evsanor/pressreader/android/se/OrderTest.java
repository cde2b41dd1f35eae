package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ordering an issue on the order screen the store opens for a title. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * The order screen shows the title's issue dates in its calendar, the latest one selected. Unpaid,
     * confirming meets the app's prompt (sign in to an account) and nothing reaches the library; once
     * the server has the purchase (setPaid), confirming queues the issue to the library. PressPlus
     * metering lets the orders through (setPaidForTest).
     */
    @Test
    public void orderAnIssue() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            // Metering passes, so both orders reach the server.
            PressPlus.GetInstance().setPaidForTest(true);
            TextView download = openOrder(app);
            CalendarView calendar = (CalendarView) ((Activity) download.getContext()).findViewById(R.id.calendarView);
            // Three issue days, the latest, 3, selected.
            assertEquals(Arrays.asList("1", "2", "3*"), issueDays(calendar));
            assertEquals(app.getString(R.string.btn_download), download.getText().toString());
            // The selected issue is the one the button orders.
            Date date = calendar.getSelectedDate();

            download.performClick();
            // Unpaid, the server's answer brings the sign-in prompt.
            Dialog prompt = AppHost.awaitDialog(null);
            List<String> texts = AppHost.visibleTexts(prompt.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains(app.getString(R.string.account_status)));
            assertTrue(texts.toString(), texts.contains(app.getString(R.string.sing_in)));
            // Nothing reached the library and no screen opened.
            assertNull(GApp.sInstance.getMyLibraryCatalog().findItem("1001", date));
            assertNull(shadowOf(app).getNextStartedActivity());
            // Closed, so the next click meets no dialog.
            prompt.cancel();
            AppHost.runLooper();

            // With the purchase on the server, the same click queues the issue.
            server.setPaid("1001", true);
            download.performClick();
            MyLibraryItem item = null;
            // Polls for up to 15 s; item stays null on timeout.
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && item == null) {
                AppHost.runLooper();
                item = GApp.sInstance.getMyLibraryCatalog().findItem("1001", date);
            }
            assertNotNull(item);
            // The licence stays refused; the download is paused as the user would, so that its
            // retries end with this test.
            item.pauseDownloading();
            AppHost.runLooper();
        } finally {
            server.stop();
        }
    }

    /**
     * With PressPlus metering unpaid (its stand-in's answer), confirming an order asks the meter and
     * goes no further: no request of the order reaches the server, so neither its prompt nor a
     * library item follows. Once the test's own setPaidForTest lets the meter pass, the same click
     * reaches the server (its sign-in prompt for an unpaid issue).
     */
    @Test
    public void meteringRefusesTheOrderUntilPaid() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            TextView download = openOrder(app);
            Date date = ((CalendarView) ((Activity) download.getContext()).findViewById(R.id.calendarView)).getSelectedDate();

            download.performClick();
            // Runs the full 3 s because the check is that nothing appears; a shorter wait could
            // finish before a late dialog.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                AppHost.runLooper();
            }
            Dialog shown = ShadowDialog.getLatestDialog();
            // No dialog at all, or only a closed one.
            assertTrue(shown == null || !shown.isShowing());
            assertNull(GApp.sInstance.getMyLibraryCatalog().findItem("1001", date));

            PressPlus.GetInstance().setPaidForTest(true);
            download.performClick();
            List<String> texts = AppHost.visibleTexts(AppHost.awaitDialog(null).getWindow().getDecorView());
            assertTrue(texts.toString(), texts.contains(app.getString(R.string.sing_in)));
        } finally {
            server.stop();
        }
    }

    /**
     * The order screen for 1001 with the extras the store passes for a single title (LocalStore, all
     * services: no service name), once its calendar shows the issue dates; returns its order button.
     */
    private static TextView openOrder(Application app) throws InterruptedException {
        Newspaper title = GApp.sInstance.getNewspaperProvider().getNewspaper("1001");
        // An empty service name means all services.
        Intent intent = GApp.sInstance.getPageController().getNewOrder(title, "");
        Activity order = Robolectric.buildActivity(NewOrder.class, intent).setup().get();
        CalendarView calendar = (CalendarView) order.findViewById(R.id.calendarView);
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the calendar to show issue days.
        while (System.currentTimeMillis() < end && issueDays(calendar).isEmpty()) {
            AppHost.runLooper();
        }
        return (TextView) order.findViewById(R.id.order_btn_ok);
    }

    /** The calendar's enabled days (the issue dates), the selected one marked with "*". */
    private static List<String> issueDays(View view) {
        List<String> days = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                days.addAll(issueDays(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view instanceof TextView && view.getTag() instanceof Date && view.isEnabled()) {
            // For example, selected day 3 gives "3*".
            days.add(((TextView) view).getText() + (view.isSelected() ? "*" : ""));
        }
        return days;
    }
}
