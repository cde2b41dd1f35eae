package com.evsanor.pressreader.android.se;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        assertEquals(1, found.size());
        ActivityInfo info = found.get(0).activityInfo;
        assertEquals(Main.class.getName(), info.name);

        Intent start = new Intent(launcher).setClassName(info.packageName, info.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), start).setup().get();
        assertTrue(activity instanceof Main);

        ImageView splash = (ImageView) activity.findViewById(R.id.logo_drawable_overlay);
        BitmapDrawable drawable = (BitmapDrawable) splash.getDrawable();
        assertNotNull(drawable.getBitmap());
        assertEquals(R.drawable.splash_screen, shadowOf(drawable.getBitmap()).getCreatedFromResId());
    }

    /** The application class the app's manifest names (the manifest Robolectric was given). */
    private static String manifestApplication() throws Exception {
        Properties config = new Properties();
        try (InputStream in = MainLaunchTest.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element application = (Element) factory.newDocumentBuilder().parse(new File(config.getProperty("android_merged_manifest")))
                .getElementsByTagName("application").item(0);
        return application.getAttributeNS("http://schemas.android.com/apk/res/android", "name");
    }
}
