/*
 * Keeps one Catalog per service id in a static registry and keeps that service's newspaper catalog
 * in the local SQLite database. A refresh downloads the title list, parses it into newspapers,
 * countries, categories, regions, featured order and groups, and replaces the service's rows in
 * one transaction. A lighter refresh fetches only latest-issue info. Timestamps stored in
 * SharedPreferences, keyed by service id and checked against the current locale's language, decide
 * which refresh runs. The work runs as RxJava chains on the io and computation schedulers.
 * Volatile flags stop overlapping refreshes and hold back a delete until a running update ends,
 * and weakly held listeners are told when data is loaded or ready.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.trx.BundleDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.CategoryDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.CountryDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.LatestDatesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperGroup;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperGroupDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToBundlesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.RecentItemsDbAdapter;
import com.evsanor.pressreader.android.core.utils.XmlNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import org.xml.sax.Attributes;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class Catalog {

    /**
     * Used in updateIfExpired as the minimum gap, in milliseconds, between latest-issue refreshes
     * (3,600,000). A missing stored timestamp reads as 0, so the current time minus 0 exceeds it
     * and the first check starts a refresh.
     */
    private static final long ITEMS_UPDATE_INTERVAL = 1000 * 60 * 60; // 1
    // hour
    private static final long CATALOG_UPDATE_INTERVAL = 1000 * 60 * 60 * 24; // 1
    // day
    public static final long CATALOG_UPDATE_INTERVAL_OFFLINE = 1000 * 60 * 2; // 2
    // minutes
    private static final int CHECK_NETWORK_CONNECTION_INTERVAL = 1000 * 60; // 1 minute
    /**
     * The full load fetches issue dates right away only for catalogs with 1 to 4 titles. Zero
     * titles, or 5 or more, skip that request.
     */
    private static final int CATALOG_MAX_ITEMS_FOR_LOAD_DATES = 5;

    /**
     * Each preference key below is completed with "_" and the service id, so every service has its
     * own entries; for service id 42 this gives "ItemsUpdateDate_42".
     */
    private static final String ITEMS_UPDATE_DATE = "ItemsUpdateDate";
    private static final String CATALOG_UPDATE_DATE = "CatalogUpdateDate";
    private static final String ITEMS_UPDATE_DATE_LANGUAGE = "ITEMS_UPDATE_DATE_LANGUAGE";

    /**
     * Goes through getCatalog with create set to true, so it creates the catalog if none exists
     * and otherwise runs the expiry check. Adding a listener can therefore start a network
     * refresh.
     */
    public static void addListener(Service service, CatalogListener listener) {
        final Catalog catalog = Catalog.getCatalog(service);
        if (catalog != null) {
            catalog.addListener(listener);
        }
    }

    /**
     * Reads the registry directly, so unlike addListener it never creates a catalog or triggers a
     * refresh, and an unknown service is ignored.
     */
    public static void removeListener(Service service, CatalogListener listener) {
        if (service != null) {
            final Catalog catalog = mCatalogs.get(service.getId());

            if (catalog != null) {
                catalog.removeListener(listener);
            }
        }
    }
    /**
     * Registry of live catalogs keyed by service id. Entries are added only by getCatalog and
     * removed only by delete, after which the next getCatalog with create builds a new instance.
     */
    private static final HashMap<Long, Catalog> mCatalogs = new HashMap<>();
    /**
     * Used as a set of listeners. The weak keys mean a listener that nothing else references can
     * vanish, so callers must keep their own reference. Every access synchronizes on this map.
     */
    private final WeakHashMap<CatalogListener, CatalogListener> mListenerList = new WeakHashMap<>();

    /**
     * Cached emptiness: null means unknown and is re-read from the newspaper provider on the next
     * isEmpty call. A successful update resets it to null, and delete sets it to true once its
     * transaction body finishes.
     */
    private Boolean mIsEmpty;
    /**
     * Counted down once for each notifyLatestDatesLoaded call that gets past its early return, so
     * a waiting thread can block until the first dates arrive.
     */
    private CountDownLatch mCatalogLatch;

    /**
     * onCatalogLoaded receives true for isLatestDates when called from an items refresh and false
     * for the issue dates fetched for small catalogs. onCatalogReady follows a completed full
     * load.
     */
    public interface CatalogListener {
        void onCatalogLoaded(Catalog catalog, boolean isLatestDates, List<Newspaper> loaded);

        void onCatalogReady(Catalog catalog, List<Newspaper> loaded);
    }

    private final Service mService;
    /**
     * Set by update before its chain starts and cleared in that chain's onNext or onError. A
     * second update call is ignored while it is true, and delete checks it to decide whether to
     * wait.
     */
    private volatile boolean mIsUpdating;
    /**
     * Set by updateItems and cleared by updateItemsFinished or by an error handler. While it is
     * true, updateItems hands back an empty stream instead of a second request.
     */
    private volatile boolean mIsItemsUpdating;
    /**
     * Set when delete is called during an update. The update's onNext then performs the delete,
     * and getIssuesDatesForCatalog skips storing dates while it is set.
     */
    private volatile boolean mIsDeletePending;
    /**
     * Once set by delete, updateLater stops scheduling retries for this instance.
     */
    private boolean mIsDeleted;

    /**
     * Only reachable through getCatalog. The expiry check runs here, so a network refresh can
     * start before the new instance has been put into the registry.
     */
    private Catalog(Service service) {
        mService = service;
        updateIfExpired(false);
    }

    public void addListener(CatalogListener listener) {
        synchronized (mListenerList) {
            if (!mListenerList.containsKey(listener)) {
                mListenerList.put(listener, listener);
            }
        }
    }

    public void removeListener(CatalogListener listener) {
        synchronized (mListenerList) {
            mListenerList.remove(listener);
        }
    }

    public void setCountDownLatch(CountDownLatch countDownLatch) {
        mCatalogLatch = countDownLatch;
    }

    /**
     * Chooses between a full update, an items-only refresh or nothing. A locale change or
     * forceUpdate deletes both timestamps, so both read as 0 and the full update runs. For
     * example, an online service updated 2 hours ago whose items were refreshed 90 minutes ago
     * keeps its catalog but refreshes items, because 5,400,000 ms is at least 3,600,000. Math.abs
     * also makes a timestamp far in the future count as expired.
     */
    private void updateIfExpired(boolean forceUpdate) {
        SharedPreferences sharedPrefs = GApp.sInstance.getUserSettings().getCustom();
        String catalogUpdateDateKey = CATALOG_UPDATE_DATE + "_" + mService.getId();
        String itemUpdateDateKey = ITEMS_UPDATE_DATE + "_" + mService.getId();
        String lanKey = ITEMS_UPDATE_DATE_LANGUAGE + "_" + mService.getId();

        // A missing language entry defaults to "", which never equals an ISO3 code, so the first
        // run for a service is forced too.
        if (!Locale.getDefault().getISO3Language().equals(sharedPrefs.getString(lanKey, ""))) {
            forceUpdate = true;
        }

        if (forceUpdate) {
            sharedPrefs.edit()
                    .remove(catalogUpdateDateKey)
                    .remove(itemUpdateDateKey)
                    .remove(lanKey)
                    .apply();
            // The language removed just above is written back at once, so the next check compares
            // against the current locale rather than forcing again.
            String language = Locale.getDefault().getISO3Language();
            GApp.sInstance.getUserSettings().getCustom().edit().putString(ITEMS_UPDATE_DATE_LANGUAGE + "_" + mService.getId(), language).apply();
        }

        long updateInterval = CATALOG_UPDATE_INTERVAL;
        if (mService.isOffline()) {
            updateInterval = CATALOG_UPDATE_INTERVAL_OFFLINE;
        }

        // && binds tighter than ||: the whole catalog reloads when its interval has passed, or
        // when an online service's catalog is empty. An empty offline catalog waits for its
        // two-minute interval.
        if (Math.abs(System.currentTimeMillis() - sharedPrefs.getLong(catalogUpdateDateKey, 0)) >= updateInterval
                || !mService.isOffline() && isEmpty()) {
            // Update whole catalog
            update();
        } else if (Math.abs(System.currentTimeMillis() - sharedPrefs.getLong(itemUpdateDateKey, 0)) >= ITEMS_UPDATE_INTERVAL) {
            // If updateItems returns an empty stream because a refresh is already running, onNext
            // never fires here and that other refresh's handlers clear the flag.
            updateItems().observeOn(Schedulers.computation())
                    .subscribe(new Subscriber<List<Newspaper>>() {
                        @Override
                        public void onCompleted() {
                            unsubscribe();
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            mIsItemsUpdating = false;
                        }

                        @Override
                        public void onNext(List<Newspaper> latestDates) {
                            updateItemsFinished(latestDates);
                        }
                    });
        }
    }

    public static Catalog getCatalog(Service service) {
        return getCatalog(service, false);
    }

    public static Catalog getCatalog(Service service, boolean forceUpdate) {
        return getCatalog(service, forceUpdate, false, true);
    }

    /**
     * Returns null for a null service, or for an unknown service when create is false. forceClear
     * applies only to an existing catalog and wipes its tables through clear. Clearing leaves
     * mIsEmpty and the stored timestamps unchanged, so a reload follows only if forceUpdate is
     * set, the language changed or an interval has passed.
     */
    public static Catalog getCatalog(Service service, boolean forceUpdate, boolean forceClear, boolean create) {
        Catalog catalog = null;

        if (service != null) {
            if (mCatalogs.containsKey(service.getId())) {
                catalog = mCatalogs.get(service.getId());

                if (forceClear) {
                    SQLiteDatabase db = DatabaseHelper.getDatabase();

                    db.beginTransaction();

                    try {
                        catalog.clear(db);
                    } finally {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                }

                catalog.updateIfExpired(forceUpdate);
            } else if (create) {
                catalog = new Catalog(service);
                mCatalogs.put(service.getId(), catalog);
            }
        }

        return catalog;
    }

    /**
     * Queries the provider only while the cached value is null. Later calls reuse the answer until
     * update or delete changes it.
     */
    public boolean isEmpty() {
        if (mIsEmpty == null) {
            mIsEmpty = GApp.sInstance.getNewspaperProvider().isEmpty(mService.getId());
        }

        return mIsEmpty;
    }

    public boolean isUpdating() {
        return mIsUpdating;
    }

    /**
     * A no-op while an update runs. Without a network it only schedules a retry a minute later. An
     * offline service chains the latest-issue request after the load, using the cids of the titles
     * just loaded. An online service runs the load and an items refresh side by side and zips
     * their results. Either way, subscribers see the loaded list, not the refreshed items.
     */
    public void update() {
        if (!mIsUpdating) {
            if (NetworkConnectionManager.isNetworkAvailable()) {
                mIsUpdating = true;
                Observable<List<Newspaper>> loadObservable = load().observeOn(Schedulers.computation());
                Observable<List<Newspaper>> updateObservable;

                if (mService.isOffline()) {
                    updateObservable = loadObservable.flatMap(new Func1<List<Newspaper>, Observable<List<Newspaper>>>() {
                        @Override
                        public Observable<List<Newspaper>> call(final List<Newspaper> newspapers) {
                            return Observable.just(newspapers)
                                    .zipWith(updateLatestIssueInfo(newspapers), new Func2<List<Newspaper>,
                                            List<Newspaper>, List<Newspaper>>() {
                                        @Override
                                        public List<Newspaper> call(List<Newspaper> newspapers, List<Newspaper> updatedNewspapers) {
                                            updateItemsFinished(updatedNewspapers);

                                            return newspapers;
                                        }
                                    });
                        }
                    });
                } else {
                    // updateItems is called while the chain is being built, so mIsItemsUpdating is
                    // set before anything is subscribed. defaultIfEmpty turns its empty stream
                    // into null, which lets zip still emit the loaded list.
                    updateObservable = loadObservable.zipWith(updateItems().defaultIfEmpty(null), new Func2<List<Newspaper>,
                            List<Newspaper>, List<Newspaper>>() {
                        @Override
                        public List<Newspaper> call(List<Newspaper> newspapers, List<Newspaper> updatedNewspapers) {
                            if (updatedNewspapers != null) {
                                updateItemsFinished(updatedNewspapers);
                            }

                            return newspapers;
                        }
                    });
                }

                updateObservable.subscribe(new Subscriber<List<Newspaper>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();

                        // A failed load or refresh retries after a minute. Both flags are cleared
                        // so that retry is not blocked.
                        updateLater();
                        mIsUpdating = false;
                        mIsItemsUpdating = false;
                    }

                    @Override
                    public void onNext(List<Newspaper> result) {
                        // Cleared before the pending-delete check because delete tests
                        // mIsUpdating. If it were still true, delete would only mark itself
                        // pending again and no deletion would happen.
                        mIsUpdating = false;

                        if (mIsDeletePending) {
                            Catalog.this.delete();
                        } else {
                            // Saving the catalog timestamp and language only here means a failed
                            // load leaves the catalog expired, so the next check tries again.
                            mIsEmpty = null;
                            String language = Locale.getDefault().getISO3Language();
                            GApp.sInstance.getUserSettings().getCustom().edit()
                                    .putLong(CATALOG_UPDATE_DATE + "_" + mService.getId(), new Date().getTime())
                                    .putString(ITEMS_UPDATE_DATE_LANGUAGE + "_" + mService.getId(), language).apply();
                            notifyCatalogReady(result);
                        }
                    }
                });
            } else {
                updateLater();
            }
        }
    }

    /**
     * An empty result leaves the items timestamp untouched, so the next expiry check asks again.
     * Otherwise the time is stored, the provider saves the new issue info, and listeners are told
     * with isLatestDates true.
     */
    private void updateItemsFinished(List<Newspaper> updatedNewspapers) {
        mIsItemsUpdating = false;

        if (!updatedNewspapers.isEmpty()) {
            GApp.sInstance.getUserSettings().getCustom().edit().putLong(ITEMS_UPDATE_DATE +
                    "_" + mService.getId(), new Date().getTime()).apply();
            GApp.sInstance.getNewspaperProvider().updateLatestIssueInfo(mService.getId(), updatedNewspapers);
            notifyLatestDatesLoaded(updatedNewspapers, true);
        }
    }

    /**
     * Retries go through the main handler after 60,000 ms. Each failed or offline update posts one
     * retry, and update's own guard stops retries from overlapping.
     */
    private void updateLater() {
        if (!mIsDeleted) {
            Runnable update = new Runnable() {
                @Override
                public void run() {
                    update();
                }
            };

            HandlerHolder.getHandler().postDelayed(update, CHECK_NETWORK_CONNECTION_INTERVAL);
        }
    }

    /**
     * If an item refresh is already running, this returns an empty stream. The zip in update then
     * substitutes null for it and still emits the loaded list.
     */
    private Observable<List<Newspaper>> updateItems() {
        // Offline services ask about the titles already stored in the database. Online services
        // send an empty cid list. The flag is set here, before any subscription, so a second call
        // made right away also gets the empty stream.
        Observable<List<Newspaper>> observable;

        if (mIsItemsUpdating) {
            observable = Observable.empty();
        } else {
            mIsItemsUpdating = true;

            if (mService.isOffline()) {
                observable = updateLatestIssueInfoOfflineBackwardCompat();
            } else {
                observable = updateLatestIssueInfo(new LinkedList<Newspaper>());
            }
        }

        return observable;
    }

    /**
     * Non-mass notifications with no dates are dropped, and these returns also leave the latch
     * untouched. Mass updates reach listeners even with an empty list, though updateItemsFinished
     * only calls with a non-empty one.
     */
    private void notifyLatestDatesLoaded(List<Newspaper> latestDates, boolean isMassUpdate) {
        if (!isMassUpdate && latestDates.isEmpty()) {
            return;
        }

        WeakHashMap<CatalogListener, CatalogListener> listeners;
        // The copy is taken under the lock and iterated outside it, so listeners can add or remove
        // themselves during the callback without breaking the loop.
        synchronized (mListenerList) {
            // prevent concurrent modification
            listeners = new WeakHashMap<>(mListenerList);
        }

        for (CatalogListener listener : listeners.values()) {
            try {
                // Each callback is wrapped separately, so one failing listener does not stop the
                // others or the latch countdown.
                listener.onCatalogLoaded(this, isMassUpdate, latestDates);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (mCatalogLatch != null) {
            try {
                mCatalogLatch.countDown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same copy-then-call pattern as notifyLatestDatesLoaded, without the empty check or the
     * latch.
     */
    private void notifyCatalogReady(List<Newspaper> latestDates) {
        WeakHashMap<CatalogListener, CatalogListener> listeners;
        synchronized (mListenerList) {
            // prevent concurrent modification
            listeners = new WeakHashMap<>(mListenerList);
        }

        for (CatalogListener listener : listeners.values()) {
            try {
                listener.onCatalogReady(this, latestDates);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the "get-titles" request on the io scheduler, then parses the response and writes it
     * to the database on the computation scheduler. For catalogs of 1 to 4 titles, it then waits
     * for their issue dates before emitting. The accumulators below are shared by the parsing
     * closures so that countries and categories met under several newspapers become one object
     * each.
     */
    private Observable<List<Newspaper>> load() {
        final List<Newspaper> loadedNewspapers = new LinkedList<>();
        final HashMap<String, Country> allCountries = new HashMap<>();
        final HashMap<String, Category> allCategories = new HashMap<>();
        final HashMap<String, Category> allRegions = new HashMap<>();
        final HashMap<String, Integer> featuredCids = new HashMap<>(20);
        final List<NewspaperGroup> newspaperGroups = new ArrayList<>();

        return Observable.create(new Observable.OnSubscribe<XmlNode>() {
            @Override
            public void call(Subscriber<? super XmlNode> subscriber) {
                HttpRequestHelper request = new HttpRequestHelper("get-titles", false, true);

                try {
                    request.sendRequest(mService);
                    // Emits the parsed response root. A failed request reports onError instead,
                    // which the update subscriber turns into a retry.
                    subscriber.onNext(request.getResponseNode());
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }

                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<XmlNode, Observable<List<Newspaper>>>() {
                    @Override
                    public Observable call(final XmlNode rootNode) {
                        return Observable.create(new Observable.OnSubscribe<List<Newspaper>>() {
                            @Override
                            public void call(Subscriber<? super List<Newspaper>> subscriber) {

                                if (rootNode != null) {
                                    // Children are handled in document order, and names not listed
                                    // in the switch are ignored.
                                    for (XmlNode nameNode : rootNode.getChildren()) {
                                        switch (nameNode.getName()) {
                                            case "groups":
                                                parseGroup(newspaperGroups, nameNode, null);
                                                break;

                                            // Maps each comma-separated cid to its zero-based
                                            // position: "a,b,c" gives a=0, b=1, c=2, because the
                                            // counter starts at -1 and is pre-incremented. A
                                            // repeated cid keeps its later position.
                                            case "FeaturedTitles":
                                                String featuredTitles = nameNode.getValue();

                                                if (!TextUtils.isEmpty(featuredTitles)) {
                                                    int initialOrder = -1;

                                                    for (String cid : featuredTitles.split(",")) {
                                                        featuredCids.put(cid, ++initialOrder);
                                                    }
                                                }

                                                break;

                                            case "basecontent-categories":
                                                parseCategories(allCategories, nameNode, null);

                                                break;

                                            // Countries are looked up by their "iso" attribute in
                                            // the map filled from newspaper nodes. A country
                                            // section is used only for countries already met in
                                            // earlier newspaper entries, and its regions are
                                            // placed under a parent Category built from the
                                            // country's ISO code.
                                            case "basecontent-countries":

                                                for (XmlNode cNode : nameNode.getChildren()) {
                                                    Country c = allCountries.get(cNode.getAttribute("iso"));

                                                    if (c != null) {
                                                        final Category virtualParentName = new Category(c.getISOCode(), c.getISOCode(), 0);
                                                        parseCategories(allRegions, cNode, virtualParentName);
                                                    }
                                                }

                                                break;

                                            // Each title's countries are shared by "ISOCode", its
                                            // regions by name and its categories by name across
                                            // the whole response. This way each distinct value is
                                            // inserted once and later sections can update the same
                                            // object.
                                            case "newspaper":
                                                Newspaper item = Newspaper.create(mService.getId(), nameNode);

                                                loadedNewspapers.add(item);

                                                for (XmlNode node : nameNode.getChildren()) {
                                                    switch (node.getName()) {
                                                        case "countries": {
                                                            for (XmlNode titleCountryNode : node.getChildren()) {
                                                                Country country;
                                                                String iso = titleCountryNode.getAttribute("ISOCode");

                                                                if (allCountries.containsKey(iso)) {
                                                                    country = allCountries.get(iso);
                                                                } else {
                                                                    country = Country.create(mService.getId(), titleCountryNode);
                                                                    allCountries.put(iso, country);
                                                                }

                                                                if (item.countries == null) {
                                                                    item.countries = new ArrayList<>();
                                                                }
                                                                item.countries.add(country);

                                                                for (XmlNode titleRegionNode : titleCountryNode.getChildren()) {
                                                                    // Only children named "region" count. Because
                                                                    // regions are keyed by name alone, equal region
                                                                    // names under different countries resolve to one
                                                                    // Category.
                                                                    if (titleRegionNode.getName().equals("region")) {
                                                                        if (item.regions == null) {
                                                                            item.regions = new ArrayList<>();
                                                                        }

                                                                        Category category;
                                                                        String name = titleRegionNode.getAttribute("name");

                                                                        if (allRegions.containsKey(name)) {
                                                                            category = allRegions.get(name);
                                                                        } else {
                                                                            category = Category.create(mService.getId(), titleRegionNode);
                                                                            allRegions.put(name, category);
                                                                        }

                                                                        item.regions.add(category);
                                                                    }
                                                                }
                                                            }

                                                            break;
                                                        }

                                                        case "basecontent-categories":
                                                            for (XmlNode titleCategoryNode : node.getChildren()) {

                                                                if (item.categories == null) {
                                                                    item.categories = new ArrayList<>();
                                                                }

                                                                Category category;
                                                                String name = titleCategoryNode.getAttribute("name");

                                                                if (allCategories.containsKey(name)) {
                                                                    category = allCategories.get(name);
                                                                } else {
                                                                    category = Category.create(mService.getId(), titleCategoryNode);
                                                                    allCategories.put(name, category);
                                                                }

                                                                item.categories.add(category);
                                                            }

                                                            break;
                                                    }
                                                }

                                                break;
                                        }
                                    }

                                    rootNode.clear();
                                }

                                GApp.sInstance.getNewspaperProvider().readDates(mService.getId(), loadedNewspapers);
                                SQLiteDatabase db = DatabaseHelper.getDatabase();

                                // Without a database nothing is written, but the parsed list is
                                // still emitted. Inside the transaction, the old rows are cleared
                                // before the new ones are inserted. An exception rolls it all
                                // back, since setTransactionSuccessful is never reached, and the
                                // loaded list is still passed on.
                                if (db != null) {
                                    try {
                                        db.beginTransaction();
                                        clear(db);

                                        // Featured flags and order are set only when the response
                                        // listed featured titles. Titles whose cid is missing from
                                        // the map get false and the map's lookup result for a
                                        // missing key.
                                        if (!featuredCids.isEmpty()) {
                                            for (Newspaper newspaper : loadedNewspapers) {
                                                newspaper.setIsFeatured(featuredCids.containsKey(newspaper.getCid()));
                                                newspaper.setFeaturedOrder(featuredCids.get(newspaper.getCid()));
                                            }
                                        }

                                        CountryDbAdapter.insertCountries(db, allCountries.values());
                                        CategoryDbAdapter.insertCategories(db, allCategories.values());
                                        // Regions are stored through the category adapter, next to
                                        // ordinary categories.
                                        CategoryDbAdapter.insertCategories(db, allRegions.values());
                                        GApp.sInstance.getNewspaperProvider().insertNewspapers(db, loadedNewspapers);

                                        for (NewspaperGroup group : newspaperGroups) {
                                            GApp.sInstance.getNewspaperGroupDbAdapter().insert(group);
                                        }

                                        db.setTransactionSuccessful();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        db.endTransaction();
                                    }
                                }

                                subscriber.onNext(loadedNewspapers);
                                subscriber.onCompleted();
                            }
                        }).observeOn(Schedulers.computation());
                    }
                })
                .flatMap(new Func1<List<Newspaper>, Observable<List<Newspaper>>>() {
                    @Override
                    public Observable<List<Newspaper>> call(List<Newspaper> newspapers) {
                        // For 3 titles the dates request runs and zip waits for it, so update's
                        // onNext follows storage of the dates. Its result is discarded because
                        // getIssuesDatesForCatalog stores and announces the dates itself. Catalogs
                        // of 0 or 5 and more titles pass straight through.
                        if (newspapers.size() > 0 && newspapers.size() < CATALOG_MAX_ITEMS_FOR_LOAD_DATES) {
                            return Observable.just(newspapers).zipWith(getIssuesDatesForCatalog(newspapers), new Func2<List<Newspaper>,
                                    List<Newspaper>, List<Newspaper>>() {
                                @Override
                                public List<Newspaper> call(List<Newspaper> currentNewspapers, List<Newspaper> updatedNewspapers) {
                                    return currentNewspapers;
                                }
                            });
                        } else {
                            return Observable.just(newspapers);
                        }
                    }
                });
    }

    /**
     * Walks the tree depth-first, keyed by the "name" attribute. A name seen before updates the
     * existing Category with the new node and parent, so the last occurrence decides the parent.
     * Equal names in different branches therefore collapse into one entry.
     */
    private void parseCategories(HashMap<String, Category> allCategories, XmlNode currentNode, Category parent) {

        for (XmlNode cXmlNode : currentNode.getChildren()) {

            String name = cXmlNode.getAttribute("name");

            Category category;

            if (allCategories.containsKey(name)) {
                category = allCategories.get(name);
                category.update(cXmlNode, parent);

            } else {
                category = Category.create(mService.getId(), cXmlNode, parent);
                allCategories.put(name, category);
            }

            parseCategories(allCategories, cXmlNode, category);
        }
    }


    /**
     * Builds one group per child of the groups node. min-items is read from the enclosing node, so
     * every group from one section shares it, and a missing or non-numeric value makes parseInt
     * throw. Groups without any cid are dropped.
     */
    private void parseGroup(List<NewspaperGroup> newspaperGroups, XmlNode currentNode, Category parent) {
        for (XmlNode groupXmlNode : currentNode.getChildren()) {

            NewspaperGroup newspaperGroup = new NewspaperGroup();

            newspaperGroup.serviceId = mService.getId();
            newspaperGroup.minItems = Integer.parseInt(currentNode.getAttribute("min-items"));
            newspaperGroup.name = groupXmlNode.getAttribute("name");

            for (XmlNode newspaperCidNode :  groupXmlNode.getChildren()) {
                newspaperGroup.cids.add(newspaperCidNode.getAttribute("cid"));
            }

            if (!newspaperGroup.cids.isEmpty()) {
                newspaperGroups.add(newspaperGroup);
            }
        }
    }

    /**
     * Removes the service's rows from eight tables and leaves bundle data alone. It does not open
     * a transaction itself, so callers wrap it in one, as load and getCatalog do.
     */
    private void clear(SQLiteDatabase db) {
        GApp.sInstance.getNewspapersToCountriesDbAdapter().deleteAll(db, mService.getId());
        GApp.sInstance.getNewspapersToCategoriesDbAdapter().deleteAll(db, mService.getId());
        GApp.sInstance.getNewspaperProvider().deleteAll(db, mService.getId());
        NewspaperGroupDbAdapter.deleteAll(db, mService.getId());
        CountryDbAdapter.deleteAll(db, mService.getId());
        CategoryDbAdapter.deleteAll(db, mService.getId());
        LatestDatesDbAdapter.deleteAll(db, mService.getId());
        RecentItemsDbAdapter.deleteAll(db, mService.getId());
    }

    /**
     * During an update, only marks the delete as pending, and the update's onNext finishes it.
     * Otherwise it stops future retries and wipes ten tables, bundles included, in one
     * transaction. It always unregisters the catalog, even if the database work failed, so the
     * next getCatalog call builds a fresh instance. Only the catalog timestamp is removed from
     * preferences; the items timestamp and language stay.
     */
    public void delete() {
        if (mIsUpdating) {
            mIsDeletePending = true;
        } else {
            mIsDeleted = true;
            mIsDeletePending = false;
            SQLiteDatabase db = DatabaseHelper.getDatabase();

            if (db != null) {
                try {
                    db.beginTransaction();
                    GApp.sInstance.getNewspaperProvider().deleteAll(db, mService.getId());
                    GApp.sInstance.getNewspapersToCountriesDbAdapter().deleteAll(db, mService.getId());
                    CountryDbAdapter.deleteAll(db, mService.getId());
                    CategoryDbAdapter.deleteAll(db, mService.getId());
                    BundleDbAdapter.deleteAll(db, mService.getId());
                    NewspapersToBundlesDbAdapter.deleteAll(db, mService.getId());
                    NewspaperGroupDbAdapter.deleteAll(db, mService.getId());
                    GApp.sInstance.getNewspapersToCategoriesDbAdapter().deleteAll(db, mService.getId());
                    LatestDatesDbAdapter.deleteAll(db, mService.getId());
                    RecentItemsDbAdapter.deleteAll(db, mService.getId());
                    db.setTransactionSuccessful();
                    // Set before the transaction ends and only when no exception occurred, so a
                    // failed delete leaves the cached value as it was.
                    mIsEmpty = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }

            Catalog catalog = mCatalogs.remove(mService.getId());

            if (catalog != null) {
                // Listeners are dropped from the registered instance, so nothing is notified after
                // deletion.
                catalog.cleanUp();
            }

            GApp.sInstance.getUserSettings().getCustom().edit().remove(CATALOG_UPDATE_DATE + "_" + mService.getId()).apply();
        }
    }

    private void cleanUp() {
        synchronized (mListenerList) {
            mListenerList.clear();
        }
    }

    /**
     * Reads the service's stored titles with just the listed columns and sends their cids to
     * updateLatestIssueInfo. The query runs on the computation scheduler.
     */
    private Observable<List<Newspaper>> updateLatestIssueInfoOfflineBackwardCompat() {
        return Observable.create(new Observable.OnSubscribe<List<Newspaper>>() {
            @Override
            public void call(Subscriber<? super List<Newspaper>> subscriber) {
                final NewspaperFilter filter = new NewspaperFilter();

                filter.setService(mService);
                filter.columns = new String[]{
                        "cid",
                        "date_activated",
                        "date_latest",
                        "expunge_version",
                        "layout_version",
                        "radio_disabled",
                        "issue_version"};

                subscriber.onNext(GApp.sInstance.getNewspaperProvider().filter(filter));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<List<Newspaper>, Observable<? extends List<Newspaper>>>() {
                    @Override
                    public Observable<? extends List<Newspaper>> call(List<Newspaper> newspapers) {
                        return updateLatestIssueInfo(newspapers);
                    }
                });
    }

    /**
     * Sends the cids as concatenated elements: cids "a" and "b" become "<cid>a</cid><cid>b</cid>",
     * and an empty list sends an empty body. Each returned entry becomes a new Newspaper holding
     * only its cid and issue fields. The result is zipped with the recent-items sync, so it waits
     * for that sync and fails if either side fails.
     */
    private Observable<List<Newspaper>> updateLatestIssueInfo(final List<Newspaper> list) {
        return Observable.create(new Observable.OnSubscribe<XmlNode>() {
            @Override
            public void call(Subscriber<? super XmlNode> subscriber) {
                HttpRequestHelper request = new HttpRequestHelper("get-latest-issue-info", false, true);
                StringBuilder sb = new StringBuilder();

                for (Newspaper newspaper : list) {
                    sb.append("<cid>").append(newspaper.getCid()).append("</cid>");
                }

                request.setRequestBody(sb.toString());
                new ArrayList<Newspaper>();

                try {
                    request.sendRequest(mService);
                    subscriber.onNext(request.getResponseNode());
                } catch (Exception e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }

                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .flatMap(new Func1<XmlNode, Observable<List<Newspaper>>>() {
                    @Override
                    public Observable<List<Newspaper>> call(final XmlNode rootNode) {
                        return Observable.create(new Observable.OnSubscribe<List<Newspaper>>() {
                            @Override
                            public void call(Subscriber<? super List<Newspaper>> subscriber) {
                                List<Newspaper> updatedNewspapers = new ArrayList<>();
                                SimpleDateFormat dateIssueFormat = new SimpleDateFormat("yyyy-MM-dd"
                                        , Locale.US);
                                SimpleDateFormat dateActivationFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"
                                        , Locale.US);

                                if (rootNode != null) {
                                    XmlNode providedData = rootNode.getChild("cids");

                                    for (XmlNode infoNode : providedData.getChildren()) {
                                        // The entry is newly built, so every comparison below is
                                        // made against the values Newspaper's constructor leaves,
                                        // not against stored data.
                                        final Newspaper entry = new Newspaper();
                                        entry.setCid(infoNode.getAttribute("cid"));
                                        boolean isUpdated = false;
                                        Date latestIssueDate;
                                        String stringDate;
                                        Date latestIssueActivationDate;

                                        try {
                                            stringDate = infoNode.getAttribute("date");

                                            // An entry without a date, or with one that does not
                                            // parse as yyyy-MM-dd, is skipped entirely.
                                            if (TextUtils.isEmpty(stringDate)) {
                                                continue;
                                            }

                                            latestIssueDate = dateIssueFormat.parse(stringDate);

                                            if (!latestIssueDate.equals(entry.latestIssueDate)) {
                                                entry.latestIssueDate = latestIssueDate;
                                                isUpdated = true;
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                            continue;
                                        }

                                        try {
                                            stringDate = infoNode.getAttribute("activated");

                                            if (TextUtils.isEmpty(stringDate)) {
                                                // A missing or unparsable activation time falls back
                                                // to the current time, so the entry still gets one.
                                                latestIssueActivationDate = new Date();
                                            } else {
                                                latestIssueActivationDate = dateActivationFormat.parse(stringDate);
                                            }
                                        } catch (ParseException e) {
                                            latestIssueActivationDate = new Date();

                                            e.printStackTrace();
                                        }

                                        if (!latestIssueActivationDate.equals(entry.latestIssueActivationDate)) {
                                            entry.latestIssueActivationDate = latestIssueActivationDate;
                                            isUpdated = true;
                                        }

                                        // Only ParseException is caught in this loop. A
                                        // non-numeric version attribute throws
                                        // NumberFormatException out of call.
                                        if (infoNode.getAttribute("layout-version") != null) {
                                            int version = Integer.parseInt(infoNode.getAttribute("layout-version"));

                                            isUpdated |= entry.mLayoutVersion != version;
                                            entry.mLayoutVersion = version;
                                        }

                                        if (infoNode.getAttribute("sound-disabled") != null) {
                                            int version = Integer.parseInt(infoNode.getAttribute("sound-disabled"));

                                            isUpdated |= entry.mRadioDisabled != version;
                                            entry.mRadioDisabled = version;
                                        }

                                        // expunge-id takes precedence; expunge-version is read
                                        // only when expunge-id is absent.
                                        if (infoNode.getAttribute("expunge-id") != null) {
                                            String version = infoNode.getAttribute("expunge-id");

                                            isUpdated |= !version.equals(entry.mExpungeVersion);
                                            entry.mExpungeVersion = version;
                                        } else if (infoNode.getAttribute("expunge-version") != null) {
                                            String version = infoNode.getAttribute("expunge-version");

                                            isUpdated |= !version.equals(entry.mExpungeVersion);
                                            entry.mExpungeVersion = version;
                                        }

                                        if (infoNode.getAttribute("issue-version") != null) {
                                            int version = Integer.parseInt(infoNode.getAttribute("issue-version"));

                                            isUpdated |= entry.mIssueVersion != version;
                                            entry.mIssueVersion = version;
                                        }

                                        if (isUpdated) {
                                            updatedNewspapers.add(entry);
                                        }
                                    }

                                    rootNode.clear();
                                }

                                subscriber.onNext(updatedNewspapers);
                                subscriber.onCompleted();
                            }
                        });
                    }
                }).zipWith(RecentItem.syncItemList(mService), new Func2<List<Newspaper>, Boolean, List<Newspaper>>() {
                    @Override
                    public List<Newspaper> call(List<Newspaper> newspapers, Boolean isSynced) {
                        return newspapers;
                    }
                });
    }

    /**
     * Registers a listener on "item" elements before sending, so items are collected while the
     * response is read. An item whose date is missing or unparsable is dropped, because the catch
     * also covers the null parse. A request failure is only printed, and whatever was collected,
     * possibly nothing, is still stored and emitted.
     */
    private Observable<List<Newspaper>> getIssuesDatesForCatalog(final List<Newspaper> currentNewspapers) {
        return Observable.create(new Observable.OnSubscribe<List<Newspaper>>() {
            @Override
            public void call(Subscriber<? super List<Newspaper>> subscriber) {
                final SimpleDateFormat dateIssueFromUtils = new SimpleDateFormat("yyyy-MM-dd"
                        , Locale.US);
                HttpRequestHelper requestHelper = new HttpRequestHelper("get-issues-dates-for-catalog");
                final List<Newspaper> newspapers = new LinkedList<>();

                requestHelper.getResponseElement().getChild("item").setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attrs) {
                        Newspaper newspaper = new Newspaper();
                        newspaper.setServiceId(mService.getId());
                        newspaper.setCid(attrs.getValue("cid"));
                        try {
                            newspaper.latestIssueDate = dateIssueFromUtils.parse(attrs.getValue("date"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }

                        if (attrs.getIndex("layout-version") != -1) {
                            newspaper.mLayoutVersion = Integer.parseInt(attrs.getValue("layout-version"));
                        }

                        if (attrs.getIndex("expunge-id") != -1) {
                            newspaper.mExpungeVersion = attrs.getValue("expunge-id");
                        } else if (attrs.getIndex("expunge-version") != -1) {
                            newspaper.mExpungeVersion = attrs.getValue("expunge-version");
                        }

                        if (attrs.getIndex("issue-version") != -1) {
                            newspaper.mIssueVersion = Integer.parseInt(attrs.getValue("issue-version"));
                        }

                        newspapers.add(newspaper);
                    }
                });

                // A single-title catalog asks for several back days of issues; larger catalogs
                // send no body.
                if (currentNewspapers.size() == 1) {
                    requestHelper.setRequestBody("<back-days>4</back-days>");
                }

                try {
                    requestHelper.sendRequest(mService);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Skipped while a delete is pending, so dates are not written for a catalog about
                // to be wiped. An empty list passes through the non-mass early return, so
                // listeners and the latch are not touched.
                if (!mIsDeletePending) {
                    LatestDatesDbAdapter.insert(newspapers, mService.getId());
                    notifyLatestDatesLoaded(newspapers, false);
                }

                subscriber.onNext(newspapers);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    public Service getService() {
        return mService;
    }
}
