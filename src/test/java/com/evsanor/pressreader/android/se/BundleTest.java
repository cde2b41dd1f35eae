package com.evsanor.pressreader.android.se;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Pair;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.BundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.se.bundle.BundleCatalog;
import com.evsanor.pressreader.android.se.bundle.PurchaseBundleAsyncTask;
import com.evsanor.pressreader.android.stubserver.DeliveryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * Bundles. This flavor's configuration switches the bundle screen off (bundles_support false), so
 * the catalog and the purchase task are driven directly for the app's primary service.
 */
@RunWith(RobolectricTestRunner.class)
public class BundleTest {

    /**
     * The catalog loads the server's bundles 501 and 502; buying 501 is refused as unpaid (the
     * device account is sent to registration) until the server is told the bundle is paid, and
     * then it is bought.
     */
    @Test
    public void catalogAndPurchase() throws Exception {
        DeliveryServer server = DeliveryServer.start();
        try {
            Application app = AppHost.prepare(server);
            StoreStart.startToStore(app, server);
            assertFalse(((AppConfigurationSE) GApp.sInstance.getAppConfiguration()).isBundlesSupport());
            Service service = ServiceManager.getPrimaryService();

            BundleCatalog.getSync(service);
            List<String> ids = new ArrayList<>();
            Bundle fixed = null;
            for (Bundle bundle : Bundle.getBundles(service.getId())) {
                ids.add(bundle.getId());
                if ("501".equals(bundle.getId())) {
                    fixed = bundle;
                }
            }
            Collections.sort(ids);
            assertEquals(Arrays.asList("501", "502"), ids);
            assertNotNull(fixed);

            assertEquals("registration required", purchase(fixed));
            server.setBundlePaid("501", true);
            assertEquals("purchased 501", purchase(fixed));
        } finally {
            server.stop();
        }
    }

    /** Runs the app's purchase task for the bundle and returns which outcome it reported. */
    private static String purchase(Bundle bundle) throws InterruptedException {
        final String[] outcome = new String[1];
        final boolean[] done = new boolean[1];
        PurchaseBundleAsyncTask.PurchaseBundleTaskListener listener = new PurchaseBundleAsyncTask.PurchaseBundleTaskListener() {
            @Override
            public void preExecute(boolean isPurchase) {
            }

            @Override
            public void postExecute(boolean isPurchase) {
                done[0] = true;
            }

            @Override
            public void onBundlePurchased(int bundleId, List<Pair<String, Date>> cids) {
                outcome[0] = "purchased " + bundleId;
            }

            @Override
            public void onInvalidCcInfo(BundlePurchaseStatus status) {
                outcome[0] = "invalid card: " + status.getStatus();
            }

            @Override
            public void onBundleAlreadyAppliedError() {
                outcome[0] = "already applied";
            }

            @Override
            public void onUnknownError(int errorCode) {
                outcome[0] = "error";
            }

            @Override
            public void onRegistrationRequired(Bundle required, List<Newspaper> selectedNewspapers) {
                outcome[0] = "registration required";
            }

            @Override
            public void onBundleInfoReceived(BundlePurchaseStatus status, Bundle info, List<Newspaper> selectedNewspapers) {
                outcome[0] = "info";
            }
        };
        new PurchaseBundleAsyncTask(listener, bundle, null, null, null, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && !done[0]) {
            AppHost.runLooper();
        }
        return outcome[0];
    }
}
