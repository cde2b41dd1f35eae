/*
 * Keeps a per-service bundle catalog in the local database in step with the server, and tracks
 * which newspaper cids the user has bought through bundles. Catalogs are cached by service id; a
 * new one updates itself when its timestamp is a day old, when its table is empty, or when forced.
 * update runs load on a background thread, then records the time and notifies the listener, or
 * retries a minute later. load parses the get-bundles response and replaces the service's bundle
 * rows in one transaction, while the static purchase indexes are filled by refreshPurchasedBundles
 * and read by isCidNeedToBePurchased and getNotPurchasedIssueDates.
 */
package com.evsanor.pressreader.android.se.bundle;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.sax.Element;
import android.sax.StartElementListener;
import android.util.Pair;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.NewspaperBundleInfo;
import com.evsanor.pressreader.android.core.catalog.PurchasedBundleCid;
import com.evsanor.pressreader.android.core.catalog.trx.BundleDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToBundlesDbAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;

public class BundleCatalog {

    /**
     * Delay before retrying after no network or a failed load: 60,000 ms.
     */
    private static final int CHECK_NETWORK_CONNECTION_INTERVAL = 60 * 1000;
    /**
     * A catalog older than 24 h (86,400,000 ms) counts as stale.
     */
    private static final long BUNDLE_CATALOG_UPDATE_INTERVAL = 24 * 60 * 60 * 1000;

    /**
     * Prefix of the per-service preference key; the service id is appended by
     * getCatalogUpdateDate.
     */
    private static final String BUNDLE_CATALOG_UPDATE_DATE = "BundleCatalogUpdateDate";

    public static final long MILLISECONDS_IN_HOUR = 60 * 60 * 1000;
    public static final long MILLISECONDS_IN_DAY = 24 * MILLISECONDS_IN_HOUR;

    /**
     * Catalogs cached by service id, filled by get and cleared entry by entry in delete.
     */
    private static HashMap<Long, BundleCatalog> mBundleCatalogs;
    /**
     * One entry per cid holding the latest purchased end date across all bundles.
     */
    private static ArrayList<Pair<String, Date>> sAllPurchasedCids;
    /**
     * Every purchased start–end period per cid, used for issue-date filtering.
     */
    private static HashMap<String, ArrayList<Pair<Date, Date>>> sAllPurchasedCidPeriods;
    /**
     * Parses the yyyy-MM-dd purchase dates; shared by all static callers.
     */
    private static SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Cached result of the row-count check; null means unknown and forces a database query on the
     * next isEmpty.
     */
    protected Boolean mIsEmpty;

    protected Service mService;
    protected OnCatalogLoadedListener mOnCatalogLoadedListener;
    /**
     * Set while a background load runs, so update does not start a second load and delete waits.
     */
    protected volatile boolean mIsUpdating;
    /**
     * Set when delete is called during an update; the update's completion callback then performs
     * the delete.
     */
    protected volatile boolean mIsDeletePending;
    /**
     * Created lazily by updateLater to post retries.
     */
    protected Handler mHandler;

    /**
     * Running counter that gives each parsed bundle its position in the server response.
     */
    private long mBundleOrder;

    public interface OnCatalogLoadedListener {
        void onCatalogLoaded();
    }

    public void setOnCatalogLoadedListener(OnCatalogLoadedListener listener) {
        mOnCatalogLoadedListener = listener;
    }

    public void removeOnCatalogLoadedListener() {
        mOnCatalogLoadedListener = null;
    }

    /**
     * Returns the cached catalog after starting an update on it, or a new catalog that updates at
     * once.
     */
    public static BundleCatalog forceGet(Service service) {
        return get(service, true);
    }

    public static BundleCatalog get(Service service) {
        return get(service, false);
    }

    /**
     * Returns null for a null service. The cache is consulted only when the periods map already
     * existed before this call, so the first call always builds and stores a new catalog.
     */
    private static BundleCatalog get(Service service, boolean forceGet) {
        if (service == null)
            return null;
        if (mBundleCatalogs == null) {
            mBundleCatalogs = new HashMap<Long, BundleCatalog>();
        }
        if (sAllPurchasedCids == null) {
            sAllPurchasedCids = new ArrayList<Pair<String, Date>>();
        }
        if (sAllPurchasedCidPeriods == null) {
            sAllPurchasedCidPeriods = new HashMap<String, ArrayList<Pair<Date, Date>>>();
        } else if (mBundleCatalogs.containsKey(service.getId())) {
            BundleCatalog cachedCatalog = mBundleCatalogs.get(service.getId());
            if (forceGet)
                cachedCatalog.update();
            return cachedCatalog;
        }

        BundleCatalog bundleCatalog = new BundleCatalog(service, forceGet);
        mBundleCatalogs.put(service.getId(), bundleCatalog);

        return bundleCatalog;
    }

    /**
     * Builds an uncached catalog and, if the service has no bundle rows, loads them synchronously
     * on the calling thread.
     */
    public static BundleCatalog getSync(Service service) {
        return service == null ? null : new BundleCatalog(service);
    }

    private BundleCatalog(Service service) {
        mService = service;

        if (isEmpty())
            load();
    }

    /**
     * Starts a background update when the catalog is stale or empty, or when forced.
     */
    private BundleCatalog(Service service, boolean forceGet) {
        mService = service;

        if (isCatalogNeedToBeUpdated() || forceGet)
            update();
    }

    public boolean isCatalogNeedToBeUpdated() {
        SharedPreferences userPreferences = GApp.sInstance.getUserSettings().getCustom();

        final String catalogUpdateDateKey = getCatalogUpdateDate();
        long now = new Date().getTime();
        // A missing key reads as 0, so a catalog that was never updated is always stale.
        long lastUpdated = userPreferences.getLong(catalogUpdateDateKey, 0);

        return (now - lastUpdated >= BUNDLE_CATALOG_UPDATE_INTERVAL) || isEmpty();
    }

    public static void refreshPurchasedBundles() {
		// Uses the bundles stored for the primary service.
		ArrayList<Bundle> bundles = Bundle.getBundles(ServiceManager.getPrimaryService().getId());
		refreshPurchasedBundles(bundles);
	}
    public static void refreshPurchasedBundles(ArrayList<Bundle> bundles) {

        // Purchases fetched from the server, keyed by the ids of the bundles they belong to, each
        // with its list of cids and issue dates.
        HashMap<String, ArrayList<PurchasedBundleCid>> purchasedNewspaperCids = PRRequests.getUserBundles(ServiceManager.getPrimaryService());
        
        // Both static indexes are rebuilt from scratch on every call, even when bundles is null.
        sAllPurchasedCids.clear();
        sAllPurchasedCidPeriods.clear();
        if (bundles != null)
			for (Bundle theBundle : bundles) {
				String id = theBundle.getId();
				if (purchasedNewspaperCids.containsKey(id)){
					theBundle.setIsPurchased(true);
					ArrayList<PurchasedBundleCid> cids = purchasedNewspaperCids.get(id);
					theBundle.setPurchasedFlexibleCids(cids);
						for (PurchasedBundleCid bundleCid : cids){
							String cid = bundleCid.getCid();
                       Date startDate = getStartDate(bundleCid);
							Date endDate = getEndDate(bundleCid);
							// The first sighting of a cid starts its period list; on later
							// sightings a later end date replaces the stored pair, while every
							// period is appended.
							Pair<String, Date> theCid = PurchasedBundleCid.find(sAllPurchasedCids, cid); 
							if (theCid == null) {
								sAllPurchasedCids.add(new Pair<String, Date>(cid, endDate));
								sAllPurchasedCidPeriods.put(cid, new ArrayList<Pair<Date,Date>>());
								sAllPurchasedCidPeriods.get(cid).add(new Pair<Date, Date>(startDate, endDate));
							}
							else {
								if (endDate.compareTo(theCid.second) > 0 ) {
									sAllPurchasedCids.remove(theCid);
									sAllPurchasedCids.add(new Pair<String, Date>(cid, endDate));
								}
								sAllPurchasedCidPeriods.get(cid).add(new Pair<Date, Date>(startDate, endDate));
							}
							// Non-flexible bundles are disabled for purchase while today lies
							// strictly inside a purchased period; the flag is overwritten for each
							// cid, so the bundle's last cid decides.
							if (!theBundle.isFlexible()) { 
								Date today = new Date();
								theBundle.setIsDisableForPurchase(today.after(startDate) && today.before(endDate));
							}

						}
               }
				else {
					theBundle.setIsPurchased(false);
				}
			}
	}

    /**
     * A cid needs buying when no purchase covers it or its latest end date has already passed.
     */
    public static boolean isCidNeedToBePurchased(String cid) {
		Date cidEndDate = null;
		for (Pair<String, Date> pair : sAllPurchasedCids){
			if (pair.first.equals(cid)){
                  cidEndDate = pair.second;
			}
		}
		return cidEndDate == null || cidEndDate.compareTo(new Date()) < 0;
	}
    
    public static List<IssueDateInfo> getNotPurchasedIssueDates(List<IssueDateInfo> allIssueDates, String cid) {
    	// A cid with no recorded purchase gets the input list back unchanged.
    	ArrayList<Pair<Date, Date>> periods = sAllPurchasedCidPeriods.get(cid);
    	if (periods == null)
            return allIssueDates;
    	List<IssueDateInfo> notPurchasedIssueDates = new ArrayList<IssueDateInfo>(); 
		for (IssueDateInfo date : allIssueDates) {
            boolean isPurchased = false;
			for (Pair<Date, Date> period : periods){

                    // Bounds are inclusive: an issue dated exactly on a period's start or end
                    // counts as purchased.
                    if (date.date.compareTo(period.first) >= 0 &&
                            date.date.compareTo(period.second) <= 0) {
                        isPurchased = true;
                        break;
                    }
				}
                if (!isPurchased)
				    notPurchasedIssueDates.add(date);
			}
        return notPurchasedIssueDates;
	}

    public void update() {
        // Only one load runs at a time; calls made during a load are ignored.
        if (!mIsUpdating) {
            if (NetworkConnectionManager.isNetworkAvailable()) {
                mIsUpdating = true;

                // load runs on the shared thread pool, keeping network and database work off the
                // calling thread; onPostExecute runs back on the main thread.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return load();
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        mIsUpdating = false;

                        // A delete requested mid-update takes priority over the result, and a
                        // failed load retries in a minute. A successful load stamps the update
                        // time and clears mIsEmpty, so the next isEmpty recounts rows.
                        if (mIsDeletePending)
                            delete();
                        else if (!result) {
                            updateLater();
                        } else {
                            GApp.sInstance.getUserSettings().getCustom().edit()
                                    .putLong(getCatalogUpdateDate(), new Date().getTime()).commit();

                            mIsEmpty = null;
                            if (mOnCatalogLoadedListener != null) {
                                mOnCatalogLoadedListener.onCatalogLoaded();
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else
                updateLater();
        }
    }

    private String getCatalogUpdateDate() {
        return BUNDLE_CATALOG_UPDATE_DATE + "_" + mService.getId();
    }

    /**
     * The no-argument Handler binds to the calling thread's looper, and the posted task re-enters
     * update, which checks the network and the in-progress flag again.
     */
    private void updateLater() {
        if (mHandler == null)
            mHandler = new Handler();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                BundleCatalog.this.update();
            }
        };

        mHandler.postDelayed(task, CHECK_NETWORK_CONNECTION_INTERVAL);
    }

    /**
     * Marks the catalog as fresh without loading, which delays the next automatic update by a day.
     */
    public void putUpdateRecord() {
        GApp.sInstance.getUserSettings().getCustom().edit()
                .putLong(getCatalogUpdateDate(), new Date().getTime()).commit();
    }

    public boolean isUpdating() {
        return mIsUpdating;
    }

    /**
     * While an update is running the deletion is deferred to its completion callback.
     */
    public void delete() {
        if (mIsUpdating)
            mIsDeletePending = true;
        else {
            mIsDeletePending = false;
            SQLiteDatabase database = DatabaseHelper.getDatabase();
            if (database != null) {
                try {
                    database.beginTransaction();
                    // Link rows are removed before bundle rows within one transaction; if either
                    // throws, the transaction is not marked successful and both deletions roll
                    // back.
                    NewspapersToBundlesDbAdapter.deleteAll(database, mService.getId());
                    BundleDbAdapter.deleteAll(database, mService.getId());

                    database.setTransactionSuccessful();
                    mIsEmpty = true;

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    database.endTransaction();
                }
            }

            // Removing the cache entry and the timestamp means the next get builds a new catalog
            // that treats itself as stale.
            mBundleCatalogs.remove(mService.getId());

            GApp.sInstance.getUserSettings().getCustom().edit().remove(getCatalogUpdateDate()).commit();
        }
    }

    public boolean isEmpty() {
        // The row count is queried only once until mIsEmpty is reset.
        if (mIsEmpty == null)
            mIsEmpty = BundleDbAdapter.getBundlesCount(mService.getId()) == 0;

        return mIsEmpty;
    }

    private boolean load() {

        boolean result = false;

        final Service service = mService;
        // Holds the bundle being parsed, so nested cid items attach to the most recently started
        // bundle element.
        final NDWrapper<Bundle> bundle = new NDWrapper<Bundle>();
        final List<Bundle> bundles = new ArrayList<Bundle>();

        HttpRequestHelper requestHelper = new HttpRequestHelper("get-bundles");
        // Resets the counter so bundles are numbered 0, 1, 2 and so on in response order.
        mBundleOrder = 0;

        Element bundleElement = requestHelper.getResponseElement()
                .getChild("bundles")
                .getChild("bundle");

        bundleElement.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                bundle.value = Bundle.create(service.getId(), attributes);
                bundle.value.setOrder(mBundleOrder++);
                bundles.add(bundle.value);
                bundle.value.setNewspapersBundleInfo(new ArrayList<NewspaperBundleInfo>());
            }
        });

        // Each cids/item inside a bundle adds one newspaper entry to that bundle.
        bundleElement.getChild("cids")
                .getChild("item")
                .setStartElementListener(new StartElementListener() {

                    @Override
                    public void start(Attributes attributes) {
                        NewspaperBundleInfo bundleInfo = new NewspaperBundleInfo(attributes);
                        bundle.value.getNewspapersBundleInfo().add(bundleInfo);
                    }
                });

        try {
            // Parsing happens during sendRequest, which fills bundles through the listeners above.
            requestHelper.sendRequest(service);
            SQLiteDatabase database = DatabaseHelper.getDatabase();
            if (database != null) {
                try {
                    database.beginTransaction();

                    // Old rows for this service are replaced wholesale, and a failure rolls back
                    // and keeps the previous catalog. result stays false if the database is
                    // unavailable or any step throws.
                    NewspapersToBundlesDbAdapter.deleteAll(database, mService.getId());
                    BundleDbAdapter.deleteAll(database, mService.getId());
                    BundleDbAdapter.insertBundles(database, bundles);

                    database.setTransactionSuccessful();

                    result = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    database.endTransaction();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    private static Date getStartDate(PurchasedBundleCid bundleCid) {
        return formatDate(bundleCid.getIssueStartDate());
    }

    private static Date getEndDate(PurchasedBundleCid bundleCid) {
        return formatDate(bundleCid.getIssueEndDate());
    }

    /**
     * An unparseable date falls back to the current time instead of failing.
     */
    private static Date formatDate(String stringDate) {
        Date date;
        try {
            date = sFormatter.parse(stringDate);
        } catch (ParseException e) {
            date = new Date();
        }
        return date;
    }
}
