package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.se.Authorization;
import com.evsanor.pressreader.android.se.Main;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;
import com.pressplus.android.PressPlus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own request code against the delivery-server stand-in: the device's registration (from
 * the register-offline-server deep link through se.Main), sign-in errors, the catalog, and the issue
 * request with its purchase answer. Every answer checked here is computed by the stand-in from its
 * data (stubs/server/data); only the test's own setPaid grants an issue.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private DeliveryServer server;
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.prepare();
        // The library catalog is made here first, on this thread, as the app's start makes it early:
        // its first creation queries the database while holding the application's lock, and the
        // catalog load asks for that lock inside its database transaction, so the download
        // service (started by the memory card's mount) creating it at the same moment deadlocks.
        GApp.sInstance.getMyLibraryCatalog();
        // The server starts only after the catalog exists, as the comment above requires.
        server = DeliveryServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Job: the register-offline-server deep link registers the device with the stand-in as an offline
     * server, and the primary service keeps its URL.
     */
    @Test
    public void deepLinkRegistersTheDeviceWithTheServer() throws Exception {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, AppHost.offlineServerLink(app, server)).setup();
        // Registration completes in the background; the screen is torn down only once the primary
        // service exists.
        AppHost.waitFor(() -> ServiceManager.getPrimaryService() != null);
        // Follows the activity lifecycle order, pause, stop, destroy.
        main.pause().stop().destroy();

        Service service = ServiceManager.getPrimaryService();
        // The deep link path installs the se manager.
        assertTrue(GApp.sInstance.getDeviceAuthorizationManager() instanceof com.evsanor.pressreader.android.se.core.DeviceAuthorizationManager);
        assertEquals(app.getString(R.string.service_name), service.getName());
        assertTrue(service.isDeviceAccount());
        // Both the server URL and the service URL are expected to be the server's own address.
        assertEquals(server.url(), service.getServerUrl());
        assertEquals(server.url(), service.getUrl());
        assertTrue(service.isOffline());
        assertTrue(service.getActivationNumber().matches("[0-9]{9}"));
        assertNotNull(service.getActivationId());
        // Stored: the row in the database, the server URL in the services preferences.
        assertEquals(server.url(), app.getSharedPreferences("services", Context.MODE_PRIVATE)
                .getString(service.getName() + "_url", null));
        // The activation number in the database row must match the one the service holds.
        assertEquals(service.getActivationNumber(), storedActivationNumber(service.getName()));
        // The stand-in knows the activation: a request that requires it is answered.
        assertNotNull(PRRequests.getSubscriptionStatus(service));
    }

    /**
     * Sign-in through the app's screen, as the sign-in deep link opens it from the launcher with user
     * name and password (no server address: the app's built-in one): a wrong password is refused by the
     * server and shown as the client's sign-in error, signing nobody in; the right one stores the
     * account as the primary service, whose plan and country the server then gives as the account
     * form reads them.
     */
    @Test
    public void signInWithWrongPasswordShowsTheSignInErrorAndTheRightOneSignsIn() throws Exception {
        // Done before the link is opened, because the link names no server and the app then uses
        // its built-in one.
        AppHost.serve(server);
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.scheme) + "://"
                + app.getString(R.string.deeplink_host) + "/sign-in?user-name=reader%40example.com&password=wrong-pass"), app, Main.class)).setup();
        // The array lets the lambda hand the intent out. Each poll takes the next started
        // activity, skipping others until the Authorization screen is started.
        final Intent[] opened = new Intent[1];
        AppHost.waitFor(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null
                && opened[0].getComponent().getClassName().equals(Authorization.class.getName()));
        // Built from the started intent, so the screen carries the link's user name and password.
        Activity screen = Robolectric.buildActivity(Authorization.class, opened[0]).setup().get();

        screen.findViewById(R.id.authorization_btn_authorize).performClick();
        // A null title accepts any dialog that shows a message.
        Dialog error = waitForDialog(null);
        assertEquals(app.getString(R.string.error_user_authorization), dialogMessage(error));
        // Passes whether no primary service exists yet or one exists that is not a registered
        // user.
        assertFalse(ServiceManager.getPrimaryService() != null && ServiceManager.getPrimaryService().isRegisteredUser());
        // Dismissed before the second attempt, so no shown dialog is left over.
        error.dismiss();

        ((EditText) screen.findViewById(R.id.authorization_password)).setText("reader-pass");
        screen.findViewById(R.id.authorization_btn_authorize).performClick();
        // The screen finishes once sign-in succeeds.
        AppHost.waitFor(screen::isFinishing);

        Service service = ServiceManager.getPrimaryService();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(service.isRegisteredUser());
        assertEquals("reader@example.com", service.getUserName());
        assertEquals("Alex Reader", service.getUserFullName());
        assertFalse(service.isOffline());
        assertEquals(service.getActivationNumber(), storedActivationNumber(service.getName()));
        // What the account form starts from: the account's plan, and its country as the form's spinner reads it.
        assertEquals("600", PRRequests.getSubscriptionStatus(service).getSubscriptionPlanId());
        // The country spinner's entry value is the country name and ISO code joined by a
        // semicolon.
        assertEquals("Canada;ca", PRRequests.getUserInfo(service, true).get(R.id.user_credit_card_country).getXmlEntryValue());
    }

    /** Job: the catalog of the registered service is loaded into the app's database. */
    @Test
    public void catalogLoadsTheServersTitlesIntoTheDatabase() throws Exception {
        Service service = loadCatalog();

        NewspaperDbAdapter provider = GApp.sInstance.getNewspaperProvider();
        NewspaperFilter filter = new NewspaperFilter();
        filter.setService(service);
        // Keyed by cid in a TreeMap, so the comparison does not depend on the order of the
        // database rows.
        Map<String, String> titles = new TreeMap<>();
        // With only the service set, the filter returns all of that service's titles.
        for (Newspaper newspaper : provider.filter(filter)) {
            titles.put(newspaper.getCid(), newspaper.getTitle() + "/" + newspaper.getCountryISOCode() + "/" + newspaper.getType());
        }
        Map<String, String> expected = new TreeMap<>();
        expected.put("1001", "The Morning Ledger/ca/Newspaper");
        expected.put("1002", "Harbour Evening Post/gb/Newspaper");
        expected.put("1003", "Le Quotidien du Lac/fr/Newspaper");
        expected.put("1004", "Garden and Home Monthly/us/Magazine");
        assertEquals(expected, titles);

        List<String> countries = new ArrayList<>();
        for (Country country : provider.getCountries(filter)) {
            countries.add(country.getISOCode() + " " + country.getName());
        }
        // The order is asserted. Here, sorting by code and sorting by name give the same order.
        assertEquals(List.of("ca Canada", "fr France", "gb United Kingdom", "us United States"), countries);

        // Top-level categories with their title counts, then the titles under one subcategory.
        Map<String, Integer> categories = new TreeMap<>();
        for (Category category : provider.getCategories(filter)) {
            categories.put(category.getName(), category.getNewspaperCount());
        }
        // Map equality ignores the implementation. The counts cover top-level categories only and
        // add up to the four titles.
        assertEquals(Map.of("Lifestyle", 1, "News", 3), categories);
        // The same filter still holds the service, so the category narrows that service's titles.
        filter.category = new Category("Business", "Business", 0);
        List<String> business = new ArrayList<>();
        for (Newspaper newspaper : provider.filter(filter)) {
            business.add(newspaper.getCid());
        }
        assertEquals(List.of("1001"), business);
    }

    /** Job: the app's catalog content provider answers a title, and its countries, by the title's cid. */
    @Test
    public void catalogProviderAnswersATitleByItsCid() throws Exception {
        loadCatalog();
        String provider = "content://" + app.getPackageName() + ".catalogprovider/";
        // Cursors are closed by try-with-resources. A title is looked up through the plural
        // newspapers path plus its cid.
        try (Cursor title = app.getContentResolver().query(Uri.parse(provider + "newspapers/1003"), null, null, null, null)) {
            assertTrue(title.moveToFirst());
            assertEquals("Le Quotidien du Lac", title.getString(title.getColumnIndexOrThrow("title")));
            assertEquals("fr", title.getString(title.getColumnIndexOrThrow("country_iso_code")));
            assertEquals("1003", title.getString(title.getColumnIndexOrThrow("parent_cid")));
            // A cid must match exactly one row.
            assertEquals(1, title.getCount());
        }
        // Countries use the singular newspaper path.
        try (Cursor countries = app.getContentResolver().query(Uri.parse(provider + "newspaper/countries/1001"), null, null, null, null)) {
            assertTrue(countries.moveToFirst());
            assertEquals("ca", countries.getString(countries.getColumnIndexOrThrow("iso_code")));
            assertEquals(1, countries.getCount());
        }
    }

    /** Job: an issue is answered with its price until the test itself pays for the title. */
    @Test
    public void issueIsAnsweredUnpaidUntilTheTitleIsPaid() throws Exception {
        Service service = registerDevice();
        // Parsed at midnight in the default time zone. The granted answer must still name
        // 2024-05-03.
        Date date = day("20240503");

        GetIssuesResponse unpaid = PRRequests.requestIssue("1001", date, false, service, null);
        // The result differs between the two answers: "10" while unpaid, "0" once the title is
        // paid.
        assertEquals("10", unpaid.getResponseInfo().get("result"));
        assertEquals("The Morning Ledger", unpaid.getIssueTitle());
        assertEquals("USD 1.99", unpaid.getIssuePrice());
        // No in-app products come with the unpaid answer.
        assertNull(unpaid.getIapProducts());

        // Granted on the server directly, not through any purchase in the app.
        server.setPaid("1001", true);
        GetIssuesResponse granted = PRRequests.requestIssue("1001", date, false, service, null);
        assertEquals("0", granted.getResponseInfo().get("result"));
        assertEquals("1001", granted.getIssueCid());
        assertEquals("2024-05-03", granted.getIssueDate());
    }

    /**
     * An unknown title or date is refused with the code the client names CannotFindIssue, and an
     * order for it ends in the order helper's error dialog with the server's message.
     */
    @Test
    public void unknownIssueIsRefusedAndTheOrderShowsTheError() throws Exception {
        Service service = registerDevice();
        // refusal fails the test if the request returns normally instead of throwing.
        assertEquals(HttpResponseCodes.CannotFindIssue, refusal(() -> PRRequests.requestIssue("t999", day("20240503"), false, service, null)));

        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Stays null until the listener runs, so the final check tells "never called" apart from
        // "failed".
        final Boolean[] completed = new Boolean[1];
        OrderHelper order = GApp.sInstance.getOrderHelper(activity);
        // An issue the server does not know, so the order must end in the server's refusal.
        order.setIssue("100120240504", service);
        order.setOrderCompleteListener(success -> completed[0] = success);
        PressPlus.GetInstance().setPaidForTest(true); // metering lets the order through to the server
        order.confirmOrder();
        // Waits for the dialog with the error title, not just any dialog.
        Dialog error = waitForDialog(app.getString(R.string.error_dialog_title));
        // The server's message is shown unchanged.
        assertEquals("Cannot find specified issue. Issue is removed from catalog", dialogMessage(error));
        ((androidx.appcompat.app.AlertDialog) error).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the button's click handling run, so the completion listener is called.
        AppHost.runLooper();
        assertEquals(Boolean.FALSE, completed[0]);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * The call DeviceAuthorizationChecker makes for the deep link's server once get-service-info
     * names the service (Main's path, without its screens).
     */
    private Service registerDevice() throws Exception {
        // Authorizes against this server under the service name from the app's general info.
        Service service = GApp.sInstance.getDeviceAuthorizationManager()
                .authorize(server.url(), GApp.sInstance.getGeneralInfo().getServiceName());
        assertEquals(server.url(), service.getServerUrl());
        return service;
    }

    /** The registered device's catalog, loaded from the stand-in into the app's database. */
    private Service loadCatalog() throws Exception {
        Service service = registerDevice();
        Catalog catalog = Catalog.getCatalog(service);
        // An update starts only when the catalog is empty and none is already running, so a second
        // call does not start another.
        if (catalog.isEmpty() && !catalog.isUpdating()) {
            catalog.update();
        }
        // The update runs in the background; the test goes on only once it has finished.
        AppHost.waitFor(() -> !catalog.isUpdating());
        return service;
    }

    private static String storedActivationNumber(String serviceName) {
        try (android.database.Cursor cursor = com.evsanor.pressreader.android.core.trx.ServiceDbAdapter.getServices()) {
            while (cursor.moveToNext()) {
                // Rows are matched on the name column; the first match wins, and null is returned
                // when none matches.
                if (serviceName.equals(cursor.getString(cursor.getColumnIndex("name")))) {
                    return cursor.getString(cursor.getColumnIndex("activation_number"));
                }
            }
        }
        return null;
    }

    private static Date day(String yyyyMMdd) throws Exception {
        // Locale.US keeps the parsing independent of the device locale.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(yyyyMMdd);
    }

    private static int refusal(Callable<?> request) throws Exception {
        try {
            request.call();
        } catch (HttpRequestHelper.ResponseException e) {
            return e.getResponseErrorCode();
        }
        // fail throws, so the return below it only satisfies the method's signature.
        fail("the request was not refused");
        return 0;
    }

    /** The latest dialog showing a message (with this title, if given), once one is shown. */
    private static Dialog waitForDialog(String title) throws Exception {
        final Dialog[] found = new Dialog[1];
        AppHost.waitFor(() -> {
            // Every shown dialog is checked, and the last match in the list is kept.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialogMessage(dialog) != null
                        && (title == null || title.equals(text(dialog, androidx.appcompat.R.id.alertTitle)))) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String dialogMessage(Dialog dialog) {
        return text(dialog, android.R.id.message);
    }

    private static String text(Dialog dialog, int id) {
        // A dialog without a window counts as having no text.
        TextView view = dialog.getWindow() == null ? null : (TextView) dialog.getWindow().getDecorView().findViewById(id);
        // A view that is missing or not visible reads as null, so a dialog whose message is hidden
        // does not match.
        return view == null || view.getVisibility() != android.view.View.VISIBLE ? null : String.valueOf(view.getText());
    }
}
