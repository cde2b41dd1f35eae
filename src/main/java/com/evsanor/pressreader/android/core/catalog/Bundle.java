package com.evsanor.pressreader.android.core.catalog;

import android.database.Cursor;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.catalog.trx.BundleDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToBundlesDbAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

/**
 * A purchasable package of titles from the get-bundles catalog of one service. Bundles are read
 * from the "bundle" element attributes, stored by BundleDbAdapter and read back from the bundles
 * table; the titles of a stored bundle are looked up in the newspapers_to_bundles table on first
 * use.
 */
public class Bundle {

    /**
     * Stored by ordinal in product_type, so the order of the constants must not change.
     */
    public enum BundleTypeEnum {
        Subscription,
        PrepaidIssues,
        PrepaidIssueDates
    }

    /**
     * Bundle lists are grouped and sorted by this order.
     */
    public enum BundleViewTypeEnum {
        Flexible,
        SingleCopy,
        Monthly
    }

    /**
     * BundleDbAdapter stores the start date with Date.toString(), which always has this form.
     */
    private static final String STORED_DATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";

    private long mServiceId;
    private String mId;
    private String mName;
    /**
     * Stays Subscription when product-type is missing or out of range.
     */
    private BundleTypeEnum mBundleType = BundleTypeEnum.Subscription;
    private String mIssueDateFrom;
    private String mIssueDateTo;
    private boolean mIsFlexible;
    private boolean mIsRenewable;
    private boolean mIsRenewableInAppstore;
    private boolean mIsSubscription;
    private Date mBundleStartDate;
    private int mIssuesLimit;
    private String mPrepaidIssuesExpiredAfter;
    private String mItunesProductId;
    private String mCurrency;
    private String mBundlePrice;
    private long mOrder;

    /**
     * Set only for a bundle parsed from the catalog. getNewspaperIds prefers it over the database.
     */
    private List<NewspaperBundleInfo> mNewspapersBundleInfo;
    /**
     * Lazily filled caches. Once set, they are never rebuilt.
     */
    private List<String> mNewspaperIds;
    private List<Newspaper> mNewspapers;

    private boolean mIsPurchased;
    private boolean mIsDisableForPurchase;
    private ArrayList<PurchasedBundleCid> mPurchasedFlexibleCids;

    private Bundle() {
    }

    /**
     * Reads one "bundle" element of the get-bundles response. Issue date limits are relative
     * periods such as "-2m" or "0d"; product-type is the ordinal of BundleTypeEnum and an unknown
     * value counts as a subscription.
     */
    public static Bundle create(long serviceId, Attributes attributes) {
        Bundle bundle = new Bundle();
        bundle.mServiceId = serviceId;
        bundle.mId = attributes.getValue("product-id");
        bundle.mName = attributes.getValue("product-name");
        // A missing product-type gives 0, which is Subscription. parseType also maps out-of-range
        // values to Subscription.
        bundle.mBundleType = parseType(AbstractEntity.getIntAttrValue(attributes.getValue("product-type"), 10, 0));
        bundle.mIssueDateFrom = AbstractEntity.optGetValue(attributes, "issue-date-from", "");
        bundle.mIssueDateTo = AbstractEntity.optGetValue(attributes, "issue-date-to", "");
        bundle.mIsFlexible = AbstractEntity.getBoolAttrValue(attributes.getValue("is-flexible"));
        bundle.mIsRenewable = AbstractEntity.getBoolAttrValue(attributes.getValue("is-renewable"));
        bundle.mIsRenewableInAppstore = AbstractEntity.getBoolAttrValue(attributes.getValue("is-renewable-in-appstore"));
        bundle.mIsSubscription = AbstractEntity.getBoolAttrValue(attributes.getValue("is-subscription"));
        // Null when the attribute is missing or not a "yyyy-MM-dd" day.
        bundle.mBundleStartDate = AbstractEntity.getDateAttrValue(attributes.getValue("bundle-start-date"));
        bundle.mIssuesLimit = AbstractEntity.getIntAttrValue(attributes.getValue("issues-limit"), 10, 0);
        bundle.mPrepaidIssuesExpiredAfter = AbstractEntity.optGetValue(attributes, "prepaid-issues-expired-after", "");
        // Has no default, unlike the string fields around it, so it can be null.
        bundle.mItunesProductId = attributes.getValue("itunes-product-id");
        bundle.mCurrency = AbstractEntity.optGetValue(attributes, "currency", "");
        bundle.mBundlePrice = AbstractEntity.optGetValue(attributes, "bundle-price", "");
        return bundle;
    }

    /**
     * All stored bundles of the service, sorted by name; null when the database cannot be read.
     */
    public static ArrayList<Bundle> getBundles(long serviceId) {
        return getBundles(BundleDbAdapter.getBundles(serviceId));
    }

    /**
     * The stored bundles of the service that contain the title cid; null when the database cannot
     * be read.
     */
    public static ArrayList<Bundle> getNewspaperBundles(long serviceId, String cid) {
        return getBundles(NewspapersToBundlesDbAdapter.getBundles(serviceId, cid));
    }

    /**
     * Null when the bundle is not stored.
     */
    public static Bundle getBundle(long serviceId, String bundleId) {
        // Only the first row is used, even if the query returns several.
        ArrayList<Bundle> bundles = getBundles(BundleDbAdapter.getBundle(serviceId, bundleId));
        return bundles != null && !bundles.isEmpty() ? bundles.get(0) : null;
    }

    /**
     * Reads every row and always closes the cursor.
     */
    private static ArrayList<Bundle> getBundles(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        ArrayList<Bundle> bundles = new ArrayList<Bundle>(cursor.getCount());
        try {
            // The cursor's projection must include every column read below. getColumnIndex gives
            // -1 for a missing one.
            int idxServiceId = cursor.getColumnIndex(BundleDbAdapter.Columns.SERVICE_ID);
            int idxId = cursor.getColumnIndex(BundleDbAdapter.Columns.ID);
            int idxName = cursor.getColumnIndex(BundleDbAdapter.Columns.NAME);
            int idxType = cursor.getColumnIndex(BundleDbAdapter.Columns.TYPE);
            int idxIssueDateFrom = cursor.getColumnIndex(BundleDbAdapter.Columns.ISSUE_DATE_FROM);
            int idxIssueDateTo = cursor.getColumnIndex(BundleDbAdapter.Columns.ISSUE_DATE_TO);
            int idxIsFlexible = cursor.getColumnIndex(BundleDbAdapter.Columns.IS_FLEXIBLE);
            int idxIsRenewable = cursor.getColumnIndex(BundleDbAdapter.Columns.IS_RENEWABLE);
            int idxIsRenewableInAppstore = cursor.getColumnIndex(BundleDbAdapter.Columns.IS_RENEWABLE_IN_APPSTORE);
            int idxIsSubscription = cursor.getColumnIndex(BundleDbAdapter.Columns.IS_SUBSCRIPTION);
            int idxBundleStartDate = cursor.getColumnIndex(BundleDbAdapter.Columns.BUNDLE_START_DATE);
            int idxIssuesLimit = cursor.getColumnIndex(BundleDbAdapter.Columns.ISSUES_LIMIT);
            int idxExpiredAfter = cursor.getColumnIndex(BundleDbAdapter.Columns.PREPAID_ISSUES_EXPIRED_AFTER);
            int idxItunesProductId = cursor.getColumnIndex(BundleDbAdapter.Columns.ITUNES_PRODUCT_ID);
            int idxCurrency = cursor.getColumnIndex(BundleDbAdapter.Columns.CURRENCY);
            int idxBundlePrice = cursor.getColumnIndex(BundleDbAdapter.Columns.BUNDLE_PRICE);
            int idxOrder = cursor.getColumnIndex(BundleDbAdapter.Columns.ORDER);

            // One formatter serves the whole loop. It is local, so no other thread shares it.
            // Locale.US is needed because Date.toString writes English day and month names.
            SimpleDateFormat storedDateFormat = new SimpleDateFormat(STORED_DATE_FORMAT, Locale.US);

            while (cursor.moveToNext()) {
                Bundle bundle = new Bundle();
                bundle.mServiceId = cursor.getLong(idxServiceId);
                bundle.mId = cursor.getString(idxId);
                bundle.mName = cursor.getString(idxName);
                bundle.mBundleType = parseType(cursor.getInt(idxType));
                bundle.mIssueDateFrom = cursor.getString(idxIssueDateFrom);
                bundle.mIssueDateTo = cursor.getString(idxIssueDateTo);
                // Booleans are stored as 0 and 1. Any non-zero value reads as true.
                bundle.mIsFlexible = cursor.getInt(idxIsFlexible) != 0;
                bundle.mIsRenewable = cursor.getInt(idxIsRenewable) != 0;
                bundle.mIsRenewableInAppstore = cursor.getInt(idxIsRenewableInAppstore) != 0;
                bundle.mIsSubscription = cursor.getInt(idxIsSubscription) != 0;

                // An empty start date leaves the date null. An unparsable one is logged and also
                // leaves it null.
                String startDate = cursor.getString(idxBundleStartDate);
                if (!TextUtils.isEmpty(startDate)) {
                    try {
                        bundle.mBundleStartDate = storedDateFormat.parse(startDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                bundle.mIssuesLimit = cursor.getInt(idxIssuesLimit);
                bundle.mPrepaidIssuesExpiredAfter = cursor.getString(idxExpiredAfter);
                bundle.mItunesProductId = cursor.getString(idxItunesProductId);
                bundle.mCurrency = cursor.getString(idxCurrency);
                bundle.mBundlePrice = cursor.getString(idxBundlePrice);
                bundle.mOrder = cursor.getLong(idxOrder);

                bundles.add(bundle);
            }
        } finally {
            // In finally, so the cursor is closed even when a read throws part-way.
            cursor.close();
        }

        return bundles;
    }

    private static BundleTypeEnum parseType(int type) {
        // 0 gives Subscription, 1 PrepaidIssues and 2 PrepaidIssueDates. Anything else, such as 3
        // or -1, gives Subscription.
        return type >= 0 && type < BundleTypeEnum.values().length ? BundleTypeEnum.values()[type] : BundleTypeEnum.Subscription;
    }

    /**
     * Applies a relative period such as "3d", "-2m" or "6" (months) to the current day, the way
     * the issue date limits are written.
     */
    private static Date getPeriodDate(String period) {
        Calendar calendar = Calendar.getInstance();
        // Only a leading "-" is treated as a sign. "-2m" gives k = -1 and value "2m".
        int k = period.startsWith("-") ? -1 : 1;
        String value = k > 0 ? period : period.substring(1);
        // The period must be digits with an optional "d" or "m" suffix. An empty string or other
        // text makes Integer.parseInt throw NumberFormatException.
        if (value.endsWith("d")) {
            calendar.add(Calendar.DAY_OF_MONTH, k * Integer.parseInt(value.substring(0, value.length() - 1)));
        } else {
            // Calendar.add clamps the day when months are added, so the 31st minus one month lands
            // on the last day of the shorter month.
            calendar.add(Calendar.MONTH, k * Integer.parseInt(value.endsWith("m") ? value.substring(0, value.length() - 1) : value));
        }
        return calendar.getTime();
    }

    public long getServiceId() {
        return mServiceId;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public BundleTypeEnum getBundleType() {
        return mBundleType;
    }

    /**
     * The ordinal is the value stored in product_type.
     */
    public int getBundleTypeInt() {
        return mBundleType.ordinal();
    }

    /**
     * A flexible bundle is shown as flexible even when it is also single-copy.
     */
    public BundleViewTypeEnum getViewType() {
        if (isFlexible()) {
            return BundleViewTypeEnum.Flexible;
        }
        return isSingleCopy() ? BundleViewTypeEnum.SingleCopy : BundleViewTypeEnum.Monthly;
    }

    public String getIssueDateFrom() {
        return mIssueDateFrom;
    }

    public String getIssueDateTo() {
        return mIssueDateTo;
    }

    public boolean isFlexible() {
        return mIsFlexible;
    }

    public boolean isRenewable() {
        return mIsRenewable;
    }

    public boolean isRenewableInAppstore() {
        return mIsRenewableInAppstore;
    }

    public boolean isSubscription() {
        return mIsSubscription;
    }

    /**
     * A single-copy bundle buys exactly one issue: a prepaid-issues bundle limited to one issue.
     */
    public boolean isSingleCopy() {
        return mBundleType == BundleTypeEnum.PrepaidIssues && mIssuesLimit == 1;
    }

    /**
     * Only prepaid-issue-dates bundles limit the issue date, to the day range given by the issue
     * date limits, both ends included; every other bundle accepts any date.
     */
    public boolean isDateInBundleLimits(long date) {
        if (mBundleType != BundleTypeEnum.PrepaidIssueDates) {
            return true;
        }

        // The from day starts at 00:00:00.000 and the to day ends at 23:59:59.999, in the default
        // time zone. Limits "-1d" and "0d" accept anything from the start of yesterday through the
        // end of today.
        Calendar from = Calendar.getInstance();
        from.setTime(getPeriodDate(mIssueDateFrom));
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);

        Calendar to = Calendar.getInstance();
        to.setTime(getPeriodDate(mIssueDateTo));
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        to.set(Calendar.MILLISECOND, 999);

        return date >= from.getTimeInMillis() && date <= to.getTimeInMillis();
    }

    public Date getBundleStartDate() {
        return mBundleStartDate;
    }

    public int getIssuesLimit() {
        return mIssuesLimit;
    }

    public String getPrepaidIssuesExpiredAfter() {
        return mPrepaidIssuesExpiredAfter;
    }

    public String getItunesProductId() {
        return mItunesProductId;
    }

    /**
     * The currency code as the server sent it, e.g. "USD".
     */
    public String getRawCurrency() {
        return mCurrency;
    }

    /**
     * The currency as shown next to a price: the symbol of a known ISO code ("USD" gives "$" in
     * an English locale), otherwise the raw value.
     */
    public String getCurrency() {
        // This check also covers null, which Currency.getInstance would not accept.
        if (TextUtils.isEmpty(mCurrency)) {
            return "";
        }

        try {
            // getSymbol uses the default locale, so the same code can show as "$" or "US$".
            return Currency.getInstance(mCurrency).getSymbol();
        } catch (IllegalArgumentException e) {
            // Currency.getInstance throws IllegalArgumentException for a code that is not ISO
            // 4217.
            return mCurrency;
        }
    }

    public String getBundlePrice() {
        return mBundlePrice;
    }

    public long getOrder() {
        return mOrder;
    }

    public void setOrder(long order) {
        mOrder = order;
    }

    /**
     * Titles parsed with the bundle from the catalog response; null for a bundle read from the
     * database.
     */
    public List<NewspaperBundleInfo> getNewspapersBundleInfo() {
        return mNewspapersBundleInfo;
    }

    /**
     * Must be called before the first getNewspaperIds call. Ids cached before that are not
     * rebuilt.
     */
    public void setNewspapersBundleInfo(ArrayList<NewspaperBundleInfo> newspapersBundleInfo) {
        mNewspapersBundleInfo = newspapersBundleInfo;
    }

    /**
     * Cids of the bundle's titles, taken from the parsed titles or else loaded once from the
     * database. Never null.
     */
    public List<String> getNewspaperIds() {
        if (mNewspaperIds == null) {
            List<String> ids = new ArrayList<String>();
            if (mNewspapersBundleInfo != null) {
                for (NewspaperBundleInfo info : mNewspapersBundleInfo) {
                    ids.add(info.getCid());
                }
            } else {
                ArrayList<String> stored = NewspapersToBundlesDbAdapter.getNewspaperIds(mServiceId, mId);
                // A null result (unreadable database) is cached as an empty list, so the read is
                // not retried.
                if (stored != null) {
                    ids = stored;
                }
            }
            mNewspaperIds = ids;
        }
        return mNewspaperIds;
    }

    /**
     * The catalog titles of the bundle sorted by title, loaded once from the database. Never null.
     */
    public List<Newspaper> getNewspapers() {
        if (mNewspapers == null) {
            mNewspapers = GApp.sInstance.getNewspaperProvider().getNewspapers(NewspapersToBundlesDbAdapter.getNewspapers(mServiceId, mId));
        }
        return mNewspapers;
    }

    public void setIsPurchased(boolean isPurchased) {
        mIsPurchased = isPurchased;
    }

    public void setIsDisableForPurchase(boolean isDisableForPurchase) {
        mIsDisableForPurchase = isDisableForPurchase;
    }

    public void setPurchasedFlexibleCids(ArrayList<PurchasedBundleCid> purchasedFlexibleCids) {
        mPurchasedFlexibleCids = purchasedFlexibleCids;
    }
}
