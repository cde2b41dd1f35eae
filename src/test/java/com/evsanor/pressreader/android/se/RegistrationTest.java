package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Creating an account on the registration screen the page controller opens for "sign up". */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The free plan, then the account page: a mismatched confirmation keeps the form on that page
     * with the app's error and sends nothing (the same e-mail registers afterwards); the matching
     * one passes over the billing page (free plan) to the summary, and Done registers the account
     * on the server and makes the new user the primary service.
     */
    @Test
    public void createAccount() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            Intent intent = GApp.sInstance.getPageController().getRegistration();
            Activity screen = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
            ViewFlipper pages = (ViewFlipper) screen.findViewById(R.id.registration_switcher);

            ListView plans = (ListView) screen.findViewById(R.id.reg_plan_list_view);
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && plans.getAdapter() == null) {
                AppHost.runLooper();
            }
            assertNotNull("no plans loaded", plans.getAdapter());
            plans.performItemClick(null, 0, 0);
            screen.findViewById(R.id.registration_next_button).performClick();
            AppHost.runLooper();
            int accountPage = pages.getDisplayedChild();
            assertTrue(pages.getCurrentView().findViewById(R.id.user_email) != null);

            fill(screen, R.id.user_email, "new@example.com");
            fill(screen, R.id.user_pwd, "new-pass");
            fill(screen, R.id.user_confrim_pwd, "other-pass");
            fill(screen, R.id.user_first_name, "Ann");
            fill(screen, R.id.user_last_name, "Reader");
            screen.findViewById(R.id.registration_next_button).performClick();
            AppHost.runLooper();
            assertEquals(accountPage, pages.getDisplayedChild());
            assertEquals(app.getString(R.string.error_passwords_not_match),
                    String.valueOf(((EditText) screen.findViewById(R.id.user_confrim_pwd)).getError()));

            fill(screen, R.id.user_confrim_pwd, "new-pass");
            screen.findViewById(R.id.registration_next_button).performClick();
            AppHost.runLooper();
            assertEquals("the free plan passes over the billing page", pages.getChildCount() - 1, pages.getDisplayedChild());
            screen.findViewById(R.id.registration_process_button).performClick();

            Service primary = null;
            end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                AppHost.runLooper();
                primary = ServiceManager.getPrimaryService();
                if (primary != null && primary.isRegisteredUser()) {
                    break;
                }
            }
            assertNotNull(primary);
            assertTrue("the new account was not signed in", primary.isRegisteredUser());
            assertEquals("new@example.com", primary.getUserName());
        } finally {
            server.stop();
        }
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * The stand-in's data with a free plan (no price, no issue price) listed first. The plan has no
     * is-print-subscription element: with print subscriptions off in this flavor,
     * SubscriptionPlan.getList drops every plan that has one.
     */
}
