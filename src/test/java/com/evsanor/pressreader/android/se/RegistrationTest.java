/*
 * Runs the whole sign-up flow of RegistrationActivity, opened with the page controller's
 * registration intent after the app reaches the store with a running DeliveryServer. The test
 * moves through the ViewFlipper's pages (bundle, account, billing, summary) by filling EditTexts
 * and clicking the shared next button. After each action it runs the looper, or polls it against a
 * deadline, before it reads the page index or any dialog. The run ends by polling ServiceManager
 * until the primary service is a registered user, then expects the payment error dialog. Page
 * indices are read from the flipper as it goes, never fixed in advance, except the summary, which
 * is its last child.
 */
package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Signing up on the registration screen the page controller opens for "sign up" (bundles on: the bundle page first). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The bundle page: a bundle is chosen (its invoice shows) and a wrong promo code meets the app's
     * error on that page. Confirming the bundle leads to the account page: a mismatched confirmation
     * keeps the form there with the app's error and sends nothing (the same e-mail registers
     * afterwards); the matching one leads over the billing page to the summary, and Done registers
     * the account on the server, makes the new user the primary service and goes on to buy the
     * chosen bundle (unpaid here: the app's card error).
     */
    @Test
    public void createAccount() throws Exception {
        // The server is started before anything else because prepare and startToStore take it. The
        // finally block stops it on every outcome.
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            Intent intent = GApp.sInstance.getPageController().getRegistration();
            Activity screen = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
            ViewFlipper pages = (ViewFlipper) screen.findViewById(R.id.registration_switcher);

            ViewGroup bundles = (ViewGroup) screen.findViewById(R.id.bundle_list);
            long end = System.currentTimeMillis() + 15000;
            // Waits up to 15 s for the bundle list to become visible. Nothing is asserted here, so
            // a list that never loads fails at the "no bundles loaded" check below.
            while (System.currentTimeMillis() < end && bundles.getVisibility() != View.VISIBLE) {
                AppHost.runLooper();
            }
            View fixed = null;
            for (int i = 0; i < bundles.getChildCount(); i++) {
                Object tag = bundles.getChildAt(i).getTag();
                // The loop does not stop at a match. fixed ends up as the last child whose tag is
                // a Bundle with id "501", or stays null if no child has one.
                fixed = tag instanceof Bundle && "501".equals(((Bundle) tag).getId()) ? bundles.getChildAt(i) : fixed;
            }
            assertNotNull("no bundles loaded", fixed);
            fixed.performClick();
            View confirm = screen.findViewById(R.id.invoice_confirm_button);
            end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end && !confirm.isShown()) {
                AppHost.runLooper();
            }
            assertTrue("the chosen bundle's invoice is not shown", confirm.isShown());

            fill(screen, R.id.user_promo, "NO-SUCH-CODE");
            screen.findViewById(R.id.registration_next_button).performClick();
            Dialog error = AppHost.awaitDialog(null);
            assertTrue(AppHost.visibleTexts(error.getWindow().getDecorView()).contains(app.getString(R.string.error_wrong_promo_code)));
            // Displayed child 0 shows that the promo error kept the flipper on the bundle page.
            assertEquals(0, pages.getDisplayedChild());
            error.dismiss();
            // Empties the promo field so the later steps run without any code entered.
            fill(screen, R.id.user_promo, "");

            confirm.performClick();
            AppHost.runLooper();
            // The account page's index is recorded here, not assumed, so the mismatch check below
            // can compare against whatever index the flipper reached.
            int accountPage = pages.getDisplayedChild();
            assertTrue(pages.getCurrentView().findViewById(R.id.user_email) != null);

            fill(screen, R.id.user_email, "new@example.com");
            fill(screen, R.id.user_pwd, "new-pass");
            // The confirmation differs from the password on purpose, to trigger the mismatch
            // error.
            fill(screen, R.id.user_confrim_pwd, "other-pass");
            fill(screen, R.id.user_first_name, "Ann");
            fill(screen, R.id.user_last_name, "Reader");
            screen.findViewById(R.id.registration_next_button).performClick();
            AppHost.runLooper();
            // The page index is unchanged and the error sits on the confirmation field. Together
            // these show the form stayed on the account page.
            assertEquals(accountPage, pages.getDisplayedChild());
            assertEquals(app.getString(R.string.error_passwords_not_match),
                    String.valueOf(((EditText) screen.findViewById(R.id.user_confrim_pwd)).getError()));

            // Only the confirmation is corrected. The same e-mail and names go through this time.
            fill(screen, R.id.user_confrim_pwd, "new-pass");
            screen.findViewById(R.id.registration_next_button).performClick();
            AppHost.runLooper();
            fill(screen, R.id.payment_credit_card_holder, "Ann Reader");
            fill(screen, R.id.payment_credit_card_number, "4111111111111111");
            fill(screen, R.id.payment_credit_cvv, "123");
            Spinner year = (Spinner) screen.findViewById(R.id.payment_credit_card_expire_year);
            year.setSelection(year.getCount() - 1);
            fill(screen, R.id.payment_credit_card_street, "1 Harbour Road");
            fill(screen, R.id.payment_credit_card_city, "Toronto");
            fill(screen, R.id.payment_credit_card_zip, "M5V 1A1");
            screen.findViewById(R.id.registration_next_button).performClick();
            AppHost.runLooper();
            // The summary is the flipper's last child. With four pages, for example, this expects
            // index 3.
            assertEquals(pages.getChildCount() - 1, pages.getDisplayedChild());
            screen.findViewById(R.id.registration_process_button).performClick();

            // Polls for up to 20 s and stops as soon as the primary service is a registered user.
            // The assertions after the loop cover a timeout, where primary may be null or
            // unregistered.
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
            // Signing in comes before this second dialog. Its texts must include the app's
            // error_request_access_result_102 string, the card error of the unpaid purchase.
            error = AppHost.awaitDialog(null);
            assertTrue(AppHost.visibleTexts(error.getWindow().getDecorView()).contains(app.getString(R.string.error_request_access_result_102)));
        } finally {
            server.stop();
        }
    }

    /**
     * Casts whatever view has the id to EditText, so it works only for text fields.
     */
    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

}
