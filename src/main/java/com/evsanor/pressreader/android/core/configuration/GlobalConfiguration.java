package com.evsanor.pressreader.android.core.configuration;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;

/**
 * Device and screen facts read everywhere. Filled from the application's resources the first time
 * the class is used (GApp.sInstance must exist by then); they do not change while the process
 * runs.
 */
public class GlobalConfiguration {

    /**
     * Display density: pixels per dp (1.0 on a 160 dpi screen, 2.0 on a 320 dpi screen).
     */
    public static float DPI;

    /**
     * Screen size class, one of Configuration.SCREENLAYOUT_SIZE_SMALL (1), NORMAL (2), LARGE (3)
     * and XLARGE (4).
     */
    public static int SCREEN_SIZE;

    /**
     * Read once at class initialization.
     */
    public static boolean HAS_FEATURE_TELEPHONY;

    /**
     * Width asked of the server for an issue's first-page preview: the widget thumbnail width
     * rounded to a served image width, as the thumbnail download uses.
     */
    public static int PAGE_PREVIEW_WIDTH;

    static {
        final Resources resources = GApp.sInstance.getResources();
        DPI = resources.getDisplayMetrics().density;
        // The mask keeps only the size bits. The other bits of screenLayout hold unrelated layout
        // flags.
        SCREEN_SIZE = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        HAS_FEATURE_TELEPHONY = GApp.sInstance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // Rounded to a width the image server serves, so previews reuse the thumbnail download
        // size.
        PAGE_PREVIEW_WIDTH = ImageLoaderManager.ImageSizeResolver.findNearestByWidth(
                resources.getDimensionPixelSize(R.dimen.widget_mylibrary_width));
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet() {
        // SCREENLAYOUT_SIZE_UNDEFINED (0) counts as not a tablet.
        return SCREEN_SIZE >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * dp converted to whole pixels, rounded; e.g. 40 dp at density 1.5 gives 60 px.
     */
    public static int getDimensionSize(int dp) {
        return Math.round(dp * DPI);
    }

    /**
     * Height of the system navigation bar in pixels, 0 when the system declares none.
     */
    public static int getNavBarHeight() {
        return getSystemDimension("navigation_bar_height");
    }

    /**
     * Height of the system status bar in pixels, 0 when the system declares none.
     */
    public static int getStatusBarHeight() {
        return getSystemDimension("status_bar_height");
    }

    private static int getSystemDimension(String name) {
        final Resources resources = GApp.sInstance.getResources();
        // Looked up by name in the platform's resources. getIdentifier returns 0 when the name is
        // not declared.
        final int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
