package com.evsanor.pressreader.android.host;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.se.Main;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone does around the app in the start run and the tests: the phone-state permission granted
 * when asked, the app's built-in server address resolving to the stand-in, the launcher intent, the main
 * looper run while background work goes on, and the visible texts of a screen read off.
 */
public final class AppHost {
    /** The built-in production address of the delivery queue, as the app's class holds it. */
    private static String sProductionUrl;
    /** The stand-in that the built-in server address reaches, or null. */
    private static DeliveryServer sServer;

    private AppHost() {
    }

    /** {@link #prepare(DeliveryServer)} with no server reached. */
    public static Application prepare() {
        return prepare(null);
    }

    /**
     * Call first in a test: the application is created with its built-in server address reaching this
     * server (see {@link #serve}), the phone's memory card is mounted (the app listens for that) with
     * free space on it and on the internal memory, and the phone-state permission the app asks for at
     * its start is granted.
     */
    public static Application prepare(DeliveryServer server) {
        serve(server);
        Application app = RuntimeEnvironment.getApplication();
        for (File dir : new File[] {Environment.getExternalStorageDirectory(), app.getFilesDir(), app.getExternalFilesDir(null)}) {
            // Each storage place reports 1 << 20 blocks, half of them free and available, so the
            // app's space checks pass.
            ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The state is set before the broadcast, so receivers that query it see the card mounted.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        // Granted up front, so the app's request at start succeeds without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return app;
    }

    /**
     * As a hosts entry on a test network would: the app's built-in server address (HttpRequestHelper's
     * "Productive" server) reaches this stand-in; with null, its production address again (which surefire sends to a closed port).
     * The app's own code is left as it is.
     */
    public static void serve(DeliveryServer server) {
        sServer = server;
        // Before the application exists there is no map to rewrite. The application calls
        // resolveServerAddress as it starts.
        if (RuntimeEnvironment.application != null) {
            resolveServerAddress();
        }
    }

    /** Called by the application as it starts, before the app's own start sends anything: the entry of {@link #serve} applies. */
    static void resolveServerAddress() {
        try {
            Field field = HttpRequestHelper.class.getDeclaredField("sServerList");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, String> servers = (Map<String, String>) field.get(null);
            if (sProductionUrl == null) {
                sProductionUrl = servers.get("Productive");
            }
            // With no server, the entry goes back to the saved production address.
            servers.put("Productive", sServer != null ? sServer.url() : sProductionUrl);
            HttpRequestHelper.restoreProductiveServer();
        } catch (ReflectiveOperationException e) {
            // If the sServerList field is missing or of another type, the test fails here rather
            // than sending requests to the production address.
            throw new AssertionError(e);
        }
    }

    /** The launcher intent of se.Main. */
    public static Intent launchIntent(Application app) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(app, Main.class);
        return intent;
    }

    /** se.Main opened by the app's register-offline-server deep link, which registers the server as an offline one. */
    public static Intent offlineServerLink(Application app, DeliveryServer server) throws UnsupportedEncodingException {
        // The server URL is percent-encoded, so its ":" and "/" stay inside the query value.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.scheme) + "://" + app.getString(R.string.deeplink_host)
                + "/register-offline-server?server=" + URLEncoder.encode(server.url(), "UTF-8")), app, Main.class);
    }

    /**
     * Lets the main looper and the app's background work run for a moment, the looper's clock moving
     * on with the time (the splash posts the next screen with a delay).
     */
    public static void runLooper() throws InterruptedException {
        // Ten rounds of 20 ms: the looper clock moves 200 ms, so delayed posts fall due, and the
        // sleeps let background threads progress.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds, at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked first, so one that already holds returns without running the
        // looper. The timeout is checked only after a failed check.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            runLooper();
        }
    }

    /** The latest dialog shown within 15 s that is neither a progress dialog nor the given one. */
    public static Dialog awaitDialog(Dialog other) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            runLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // isShowing skips a dismissed dialog that is still the latest one. Passing the current
            // dialog as other waits for the next one.
            if (dialog != other && dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog shown");
    }

    /**
     * Depth first, in child order, so the texts follow the layout order.
     */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, including children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
