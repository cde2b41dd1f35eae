/*
 * Runs one bundle request off the UI thread: it either buys a bundle or looks up its price, and
 * reports the outcome through a PurchaseBundleTaskListener. Both constructors fill the same
 * request fields. The one taking a Bundle also keeps the bundle and the chosen newspapers to hand
 * back to the listener, and it seeds a status for a non-flexible bundle so that a lookup needs no
 * network call. onPreExecute and onPostExecute bracket the work on the UI thread. Between them,
 * doInBackground sends the request and maps the returned status string to a result callback.
 */
package com.evsanor.pressreader.android.se.bundle;

import android.os.AsyncTask;
import android.util.Pair;

import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.BundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NonFlexibleBundlePurchaseStatus;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.hc.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PurchaseBundleAsyncTask extends AsyncTask<Boolean, Void, Void> {
    /**
     * Compared case-insensitively as a prefix of the status, so any text after the colon does not
     * matter.
     */
    private static final String BUNDLE_ALREADY_APPLIED = "Promocode not applied:";
    /**
     * This constant and the next must equal the whole status; either one leads to the card-info or
     * the registration callback, depending on the user.
     */
    private static final String CANNOT_CREATE_SUBSCRIPTION = "cannot create subscription";
    private static final String CREDIT_CARD_REQUIRED = "credit card required";

    /**
     * preExecute and postExecute are called on the UI thread, but every other callback here is
     * invoked from doInBackground on the worker thread, so any UI work inside them has to be
     * posted to the main thread.
     */
    public interface PurchaseBundleTaskListener {
        void preExecute(boolean isPurchase);
        void postExecute(boolean isPurchase);
        void onBundlePurchased(int bundleId, List<Pair<String, Date>> cids);
        void onInvalidCcInfo(BundlePurchaseStatus status);
        void onBundleAlreadyAppliedError();
        void onUnknownError(int errorCode);
        void onRegistrationRequired(Bundle bundle, List<Newspaper> selectedNewspapers);
        void onBundleInfoReceived(BundlePurchaseStatus status, Bundle bundle, List<Newspaper> selectedNewspapers);
    }

    /**
     * Numeric form of mBundleId sent to the server, parsed with 0 passed to tryParse as the
     * fallback.
     */
    private int mBundleIdInt;
    private String mBundleId;
    private String mSelectedNewspaperCid;
    private boolean mIsPurchase;
    private PurchaseBundleTaskListener mListener;
    private String mPromoCode;
    /**
     * Pairs of newspaper cid and latest issue date sent with the request; null for a non-flexible
     * bundle built by the second constructor.
     */
    private List<Pair<String, Date>> mNewspaperCids;

    // to populate results
    private Bundle mBundle;
    private List<Newspaper> mNewspapers;

    /**
     * Stays null until a request answers, except for a non-flexible bundle, where the second
     * constructor seeds it with an empty status and the bundle's own price.
     */
    private BundlePurchaseStatus mPurchaseStatus;
    private int mPurchaseStatusCode;

    public PurchaseBundleAsyncTask(PurchaseBundleTaskListener listener,
                                   String bundleId,
                                   List<Pair<String, Date>> cids,
                                   String selectedNewspaperCid,
                                   String promoCode,
                                   boolean isPurchase) {
        mListener = listener;
        mNewspaperCids = cids;
        mBundleId = bundleId;
        mSelectedNewspaperCid = selectedNewspaperCid;
        mPromoCode = promoCode;
        mIsPurchase = isPurchase;

        mBundleIdInt = Extensions.tryParse(mBundleId, 0);

        mPurchaseStatus = null;
    }

    public PurchaseBundleAsyncTask(PurchaseBundleTaskListener listener,
                                   Bundle bundle,
                                   List<Newspaper> selectedNewspapers,
                                   String selectedNewspaperCid,
                                   String promoCode,
                                   boolean isPurchase) {
        mListener = listener;
        // Only flexible bundles carry a per-newspaper selection; for other bundles the cid list is
        // null.
        mNewspaperCids = getSelectedFlexibleCids(bundle, selectedNewspapers);
        mBundleId = bundle.getId();
        mSelectedNewspaperCid = selectedNewspaperCid;
        mPromoCode = promoCode;
        mIsPurchase = isPurchase;

        mBundleIdInt = Extensions.tryParse(mBundleId, 0);

        mBundle = bundle;
        mNewspapers = selectedNewspapers;
        // Because the status is seeded here, a lookup for this bundle skips the lookupBundle call
        // and reports the bundle price at once.
        if (!bundle.isFlexible())
            mPurchaseStatus = new NonFlexibleBundlePurchaseStatus("", bundle.getBundlePrice());
    }

    @Override
    protected void onPreExecute() {
        mListener.preExecute(mIsPurchase);
    }

    @Override
    protected Void doInBackground(Boolean... values) {
        // Read up front so that the failure branch can tell a registered user from a guest.
        Service service = ServiceManager.getPrimaryService();

        if (mIsPurchase) {
            // purchase
            try {
                mPurchaseStatus = PRRequests.purchaseBundle(mBundleIdInt, mNewspaperCids, mSelectedNewspaperCid, mPromoCode);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A thrown request is reported with the generic purchase error resource.
                sendErrorMessage(R.string.error_purchase_bundle);
            }

            if (mPurchaseStatus != null) {
                // Success means the status contains "OK:" anywhere, not only at its start; the
                // listener receives the numeric id and the cid pairs that were sent.
                if (mPurchaseStatus.getStatus().contains("OK:")) {
                    mListener.onBundlePurchased(mBundleIdInt, mNewspaperCids);
                } else if (CANNOT_CREATE_SUBSCRIPTION.equals(mPurchaseStatus.getStatus()) || CREDIT_CARD_REQUIRED.equals(mPurchaseStatus.getStatus())) {
                    // A missing service counts as unregistered, so the user is sent to
                    // registration rather than to card entry.
                    if (service != null && service.isRegisteredUser()) {
                        mListener.onInvalidCcInfo(mPurchaseStatus);
                    } else {
                        mListener.onRegistrationRequired(mBundle, mNewspapers);
                    }
                } else if (mPurchaseStatus.getStatus().toLowerCase().startsWith(BUNDLE_ALREADY_APPLIED.toLowerCase())) {
                    // Reached when the status starts with the promo-code prefix in any letter
                    // case; a non-null status matching none of the three checks triggers no result
                    // callback.
                    mListener.onBundleAlreadyAppliedError();
                }
            } else {
                sendErrorMessage(R.string.error_purchase_bundle);
            }
        } else {
            // lookup
            if (mPurchaseStatus == null) {
                // Only a non-flexible bundle from the second constructor arrives here with a
                // status; every other lookup queries the server.
                try {
                    mPurchaseStatus = PRRequests.lookupBundle(mBundleIdInt, mNewspaperCids);
                } catch (Exception ex) {
                    // A failed lookup is only printed, so onBundleInfoReceived can receive a null
                    // status; mBundle and mNewspapers are also null when the first constructor was
                    // used.
                    ex.printStackTrace();
                }
            }
            mListener.onBundleInfoReceived(mPurchaseStatus, mBundle, mNewspapers);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        mListener.postExecute(mIsPurchase);
    }

    private List<Pair<String, Date>> getSelectedFlexibleCids(Bundle bundle, List<Newspaper> selectedNewspapers) {
        return bundle.isFlexible() ? getCids(selectedNewspapers) : null;
    }

    /**
     * Keeps the order of the selection list, pairing each cid with that newspaper's
     * latestIssueDate; an empty selection gives an empty list.
     */
    private List<Pair<String, Date>> getCids(List<Newspaper> selectedNewspapers) {
        List<Pair<String, Date>> cidDatePairs = new ArrayList<>();

        for (Newspaper newspaper : selectedNewspapers) {
            cidDatePairs.add(new Pair<>(newspaper.getCid(), newspaper.latestIssueDate));
        }
        return cidDatePairs;
    }

    /**
     * Passes a string resource id, not a server code, as the error code.
     */
    private void sendErrorMessage(int resourceId) {
        mListener.onUnknownError(resourceId);
    }
}
