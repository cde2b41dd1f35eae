package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app starts as a phone starts it: the manifest's application (se.GApp) is created, and the
 * launcher's entry, resolved through the package manager, opens se.Main with its splash.
 */
@RunWith(RobolectricTestRunner.class)
public class MainLaunchTest {

    @Test
    public void launcherOpensMainWithSplashAfterAppCreated() throws Exception {
        Application app = AppHost.prepare();

        // se.GApp is the manifest's application, and its onCreate ran (the test runs it in its fresh-process form).
        assertEquals(GApp.class.getName(), manifestApplication());
        assertTrue(app instanceof GApp);
        GApp gApp = (GApp) app;
        assertTrue(gApp.getAppConfiguration() instanceof AppConfigurationSE);
        assertTrue(gApp.getPageController() instanceof PageController);
        assertNotNull("set up in onCreate", gApp.getGeneralInfo());
        assertNotNull("bound in onCreate", gApp.getDownloadServiceHelper());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one launcher activity is expected; a second entry, or none, fails here before
        // any activity is built.
        assertEquals(1, found.size());
        ActivityInfo info = found.get(0).activityInfo;
        assertEquals(Main.class.getName(), info.name);

        Intent start = new Intent(launcher).setClassName(info.packageName, info.name);
        // Builds the class named by the resolved info rather than Main directly, so the manifest's
        // declaration is what gets exercised; setup() takes the activity through create, start and
        // resume.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), start).setup().get();
        assertTrue(activity instanceof Main);

        ImageView splash = (ImageView) activity.findViewById(R.id.logo_drawable_overlay);
        BitmapDrawable drawable = (BitmapDrawable) splash.getDrawable();
        assertNotNull(drawable.getBitmap());
        // getCreatedFromResId checks which resource the bitmap was decoded from, so any other
        // drawable in the overlay fails even if it decodes.
        assertEquals(R.drawable.splash_screen, shadowOf(drawable.getBitmap()).getCreatedFromResId());
    }

    /**
     * With ads from the app's own server on, the splash gives way to the stand-in's splash ad (a web
     * page it serves), shown for the seconds its answer says (1), and then the store opens.
     */
    @Test
    public void splashAdShowsThenTheStore() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            // Moved forward on each pass that finds no ad yet, so when the loop breaks it holds a
            // time taken before the looper run that showed the ad.
            long shown = System.currentTimeMillis(); // no later than the ad was shown
            Activity main = Robolectric.buildActivity(Main.class, AppHost.launchIntent(app)).setup().get();
            WebView ad = null;
            // Allows 30 s from the start for the ad to appear; if it never does, ad stays null and
            // the assertion below fails.
            long end = shown + 30000;
            while (System.currentTimeMillis() < end) {
                View content = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
                if (content instanceof WebView) {
                    ad = (WebView) content;
                    break;
                }
                shown = System.currentTimeMillis();
                AppHost.runLooper();
            }
            assertNotNull("the splash ad is shown", ad);
            // peek leaves the started-activity queue intact, so the store intent is still returned
            // later by getNextStartedActivity.
            assertNull("nothing opened over it yet", shadowOf(app).peekNextStartedActivity());
            String url = shadowOf(ad).getLastLoadedUrl();
            // The ad URL must sit under the server's /pages/ path, which is derived by swapping
            // the /deliveryqueue suffix of its base URL; the HTTP request then confirms the server
            // serves that page.
            assertTrue(url, url.startsWith(server.url().replace("/deliveryqueue", "/pages/")));
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, page.getResponseCode());

            Intent next = null;
            // Allows up to 10 s after the ad appeared for the next screen to start.
            while (System.currentTimeMillis() < shown + 10000 && next == null) {
                AppHost.runLooper();
                next = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull(next);
            // Because shown is no later than the ad's appearance, an elapsed time of at least 1000
            // ms means the ad stayed for its full second or longer.
            assertTrue("shown for its second", System.currentTimeMillis() - shown >= 1000);
            assertEquals(LocalStore.class.getName(), next.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    /** The application class the app's manifest names (the manifest Robolectric was given). */
    private static String manifestApplication() throws Exception {
        // The Android Gradle plugin's test_config.properties on the test classpath gives the
        // merged manifest's path under android_merged_manifest.
        Properties config = new Properties();
        try (InputStream in = MainLaunchTest.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets getAttributeNS find android:name by its namespace URI rather
        // than by its prefix.
        factory.setNamespaceAware(true);
        // Takes the first application element in the merged manifest.
        Element application = (Element) factory.newDocumentBuilder().parse(new File(config.getProperty("android_merged_manifest")))
                .getElementsByTagName("application").item(0);
        return application.getAttributeNS("http://schemas.android.com/apk/res/android", "name");
    }
}
