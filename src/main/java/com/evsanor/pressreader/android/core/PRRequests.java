/*
 * Wraps the app's server calls in static methods. Most methods build an XML body, attach
 * android.sax listeners to an HttpRequestHelper's response element, send the request synchronously
 * to a Service, and return what the listeners gathered in final locals or NDWrapper holders. The
 * listeners must be attached before sendRequest, because they run while the response is parsed.
 * One shared Cache stores auth tickets, online tokens, preload JSON, user info and social
 * profiles, each with an expiry time passed to add; two maps keep thumbnail and image URLs per
 * service for the life of the process. Some calls chain: getOnlineToken needs getAuthTicket,
 * getUserBundles first runs getUserBundleStatuses, and getResourceUrl falls back to a bundled
 * asset when no server answers.
 */
package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.util.Xml;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementItem;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPlasticBag;
import com.evsanor.pressreader.android.core.advertisement.AdvertisementPopupItem;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.BundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.BundleStatus;
import com.evsanor.pressreader.android.core.catalog.FlexibleBundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.NonFlexibleBundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.PurchasedBundleCid;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.trx.ServiceDbAdapter;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.XmlNode;
import com.evsanor.pressreader.android.iap.IapData;
import com.evsanor.pressreader.android.iap.IapProduct;
import com.evsanor.pressreader.android.registration.NotValidCCException;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationUtils;
import com.evsanor.pressreader.android.registration.UpdateSubscriptionException;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.xml.sax.Attributes;

import rx.Observable;
import rx.Subscriber;

/**
 * Holds only static members and has a private constructor, so callers use it as a namespace of
 * request methods.
 */
public class PRRequests {

    /**
     * Uses its first argument twice, so format(XML_TAG_PATTERN, "CID", "abc") gives
     * "<CID>abc</CID>". The value is inserted as given and is escaped only where the caller runs
     * XmlHelper.XmlEncode first.
     */
    private static final String XML_TAG_PATTERN = "<%1$s>%2$s</%1$s>";
    /**
     * Keyed by the service's server URL, or "DEFAULT" when there is none; getThumbnailUrls writes
     * to it only inside a lock on this map.
     */
    private static final HashMap<String, List<String>> THUMBNAIL_URLS = new HashMap<String, List<String>>();
    /**
     * Keyed by server URL, or by service name when the URL is empty; once a key is stored it is
     * never refreshed.
     */
    private static final HashMap<String, String> IMAGES_URLS = new HashMap<String, String>();
    /**
     * Values are stored as Object, and each reader casts to the type it stored under its own key.
     */
    private static final Cache<Object> CACHE = new Cache<Object>(10);
    private static final String ERROR_ARCHIVED_ISSUE_BUYING = "Archived issue buying required";
    /**
     * One shared instance, used only for renew-date parsing in getUserBundles; other methods get a
     * new formatter from getDateFormat.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Lock object for getPreloadData, so concurrent callers run one preload request and later
     * callers read its cached result.
     */
    private static final Object mPreloadDataLoading = new Object();

    /**
     * Filled by updateAccount: errorCodes pairs each nonzero error code with the message that
     * follows it, and status holds the text of the status element, or null if the response had
     * none.
     */
    public static class UpdateAccountStatus {
        public List<Pair<Integer, String>> errorCodes;
        public String status;
    }

    private PRRequests() {
    }

    /**
     * Returns a new formatter on each call, so callers do not share one SimpleDateFormat instance.
     */
    private static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public static void clearCache() {
        CACHE.clear();
    }

    /**
     * Passes force = false, so a cached ticket that has not expired is returned without a request.
     */
    public static String getAuthTicket(final Service service) {
        return getAuthTicket(false, service);
    }

    /**
     * Looks up the cache under the hash of the "get-auth-ticket" request. On a miss, or when force
     * is set, it sends the request and reads auth-ticket and expiration-date. The expiry starts at
     * now plus 3,600,000 ms (one hour) and is replaced by the server date when that date parses.
     * All errors are logged, so the result can be null.
     */
    public static String getAuthTicket(boolean force, final Service service) {
        final NDWrapper<String> value = new NDWrapper<String>();
        final NDWrapper<Long> expires = new NDWrapper<Long>(new Date().getTime() + 60 * 60 * 1000);
        HttpRequestHelper helper = new HttpRequestHelper("get-auth-ticket");
        String cacheKey = helper.getRequestHash(service);
        String cacheValue;

        // force only skips the read; a successful fetch still overwrites the cached entry.
        if (!force && (cacheValue = (String) CACHE.get(cacheKey)) != null) {
            return cacheValue;
        }

        try {
            helper.getResponseElement().getChild("auth-ticket").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    value.value = body;
                }
            });

            helper.getResponseElement().getChild("expiration-date").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    try {
                        // The server sends expiration-date as "yyyy-MM-dd HH:mm:ss" in GMT; if it
                        // fails to parse, the one-hour default stays.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        expires.value = dateFormat.parse(body).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
            helper.sendRequest(service);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        // Null or empty tickets are not cached, so the next call retries the request.
        if (value.value != null && value.value.length() > 0) {
            CACHE.add(cacheKey, expires.value, value.value);
        }

        return value.value;
    }

    /**
     * Needs a non-empty auth ticket to build the token URL, and returns null if either step gives
     * nothing. The token is cached under the full URL, so it is reused only while the ticket stays
     * the same. The body is read line by line into one string and parsed as JSON. Only an HTTP 200
     * response is read; any other status returns null.
     */
    public static String getOnlineToken(Service service) {
        String result = null;
        String authTicket = getAuthTicket(service);

        if (!TextUtils.isEmpty(authTicket)) {
            String url = ResourceUrl.ONLINE_SERVICES.getTokenUrl(service, authTicket);

            if (!TextUtils.isEmpty(url)) {
                // A cache hit returns the stored token and opens no connection.
                if ((result = (String) CACHE.get(url)) == null) {
                    try {
                        URL u = new URL(url);
                        HttpURLConnection c = (HttpURLConnection) u.openConnection();
                        try {
                            if (c.getResponseCode() == 200) {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String tmp;

                                try {
                                    while ((tmp = reader.readLine()) != null) {
                                        sb.append(tmp);
                                    }
                                } finally {
                                    reader.close();
                                }

                                String resultString = sb.toString();
                                JSONObject json = new JSONObject(resultString);
                                String token = json.optString("Token");

                                if (token != null && token.length() > 0) {
                                    // ExpiresIn is in seconds, so 3600 gives an expiry of now +
                                    // 3,600,000 ms; if the field is absent, optInt gives 0 and the
                                    // entry expires at once.
                                    CACHE.add(url, new Date().getTime() + json.optInt("ExpiresIn") * 1000, token);
                                }
                                // An empty token is returned as is but not cached.
                                result = token;

                                // the request URL carries the auth ticket and the response the token, so neither is logged
                                Logger.sInstance.log("JSON Web-Services", "auth [RQ]:\n" + getHostName(url));
                                Logger.sInstance.log("JSON Web-Services", "auth [RS]:\n" + resultString.length() + " chars");
                            }
                        } finally {
                            c.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uses double-checked locking: a key that is already present skips the lock, and the check is
     * repeated inside the lock so that only one thread sends the request for a key. A failed or
     * empty response stores nothing, so the method returns null and a later call tries again.
     */
    public static List<String> getThumbnailUrls(Service service) {
        String serviceId = "DEFAULT";

        if (service != null && !TextUtils.isEmpty(service.getServerUrl())) {
            serviceId = service.getServerUrl();
        }

        if (!THUMBNAIL_URLS.containsKey(serviceId)) {
            synchronized (THUMBNAIL_URLS) {
                if (!THUMBNAIL_URLS.containsKey(serviceId)) {
                    try {
                        final List<String> items = new ArrayList<String>();
                        // This call asks the helper to leave the auth info out of the request.
                        HttpRequestHelper helper = new HttpRequestHelper("get-thumbnail-urls").setAppendAuthInfo(false);
                        // Each thumbnailUrls/thumbnailUrl text is appended in document order.
                        helper.getResponseElement().getChild("thumbnailUrls").getChild("thumbnailUrl").setEndTextElementListener(new EndTextElementListener() {
                            public void end(String body) {
                                items.add(body);
                            }
                        });
                        helper.sendRequest(service);

                        if (!items.isEmpty()) {
                            THUMBNAIL_URLS.put(serviceId, items);
                        }
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }
            }
        }

        return THUMBNAIL_URLS.get(serviceId);
    }

    /**
     * A null service means the primary service. Unlike getThumbnailUrls, this method stores a
     * value even when the request fails, so the built-in default URL then stays for that key until
     * the process ends.
     */
    public static String getImagesUrls(Service service) {
        if (service == null) {
            service = ServiceManager.getPrimaryService();
        }
        String serviceId = service.getServerUrl();
        if (TextUtils.isEmpty(serviceId)) {
            serviceId = service.getName();
        }

        if (!IMAGES_URLS.containsKey(serviceId)) {
            synchronized (IMAGES_URLS) {

                if (!IMAGES_URLS.containsKey(serviceId)) {
                    // Seeds the result with a default, so the map never holds null for a key that
                    // was looked up.
                    final NDWrapper<String> result = new NDWrapper<String>("http://cache-styles.example/res/v480/images/");
                    try {
                        HttpRequestHelper helper = new HttpRequestHelper("get-images-url");
                        helper.getResponseElement().getChild("images-url").setEndTextElementListener(new EndTextElementListener() {
                            public void end(String text) {
                                result.value = text;
                            }
                        });
                        helper.sendRequest(service);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after the catch, so the default is stored even when sendRequest threw.
                    IMAGES_URLS.put(serviceId, result.value);
                }
            }
        }

        return IMAGES_URLS.get(serviceId);
    }

    /**
     * Sends the CID and builds one IssueDateInfo per date element, then sorts them newest first.
     * Exceptions from sendRequest reach the caller.
     */
    public static List<IssueDateInfo> getIssueDates(String cid, Service service) throws Exception {
        String requestBody = String.format(XML_TAG_PATTERN, "CID", cid);
        final List<IssueDateInfo> result = new ArrayList<IssueDateInfo>();
        final NDWrapper<IssueDateInfo> current = new NDWrapper<IssueDateInfo>();
        result.clear();

        HttpRequestHelper helper = new HttpRequestHelper("get-issue-dates");
        helper.setRequestBody(requestBody);
        Element dateElement = helper.getResponseElement().getChild("date");
        dateElement.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                // The start listener runs before the end-text listener of the same element, so
                // current always points to the object that the date text fills in below.
                current.value = new IssueDateInfo();
                int index = attributes.getIndex("expunge-id");

                // expunge-id takes priority; expunge-version is read only when expunge-id is
                // absent.
                if (index != -1) {
                    current.value.expungeVersion = attributes.getValue(index);
                } else {
                    index = attributes.getIndex("expunge-version");

                    if (index != -1) {
                        current.value.expungeVersion = attributes.getValue(index);
                    }
                }

                try {
                    // Integer.parseInt(null) also throws NumberFormatException, so a missing
                    // issue-version is ignored the same way as a non-numeric one, and the field
                    // keeps its default.
                    int ver = Integer.parseInt(attributes.getValue("issue-version"));
                    current.value.issueVersion = ver;
                } catch (NumberFormatException e) {

                }

                result.add(current.value);
            }
        });

        dateElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                try {
                    current.value.date = getDateFormat().parse(body);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        helper.sendRequest(service);

        Collections.sort(result, new Comparator<IssueDateInfo>() {
            public int compare(IssueDateInfo lhs, IssueDateInfo rhs) {
                // Compares rhs with lhs, which gives descending order: the latest issue comes
                // first.
                return rhs.date.compareTo(lhs.date);
            }
        });

        return result;
    }

    /**
     * Builds the get-issues body from the CID, the issue date as yyyy-MM-dd and an optional
     * supplements flag. When Google Play is enabled it adds a store flag, and sku and token are
     * added only when both are non-null; userid is added only when non-empty. Every attribute of
     * the issue element is copied into the returned map, keyed by local name.
     */
    public static GetIssuesResponse requestIssue(String cid, final Date date, boolean includeSupplement, Service service, IapData iapData) throws Exception {
        final HashMap<String, String> result = new HashMap<String, String>();
        String body = String.format(XML_TAG_PATTERN, "CID", cid);
        body += String.format(XML_TAG_PATTERN, "issueDate", getDateFormat().format(date));
        body += includeSupplement ? "<include-supplements>1</include-supplements>" : "";

        String sku = null;
        String token = null;
        if (GApp.sInstance.getAppConfiguration().isGooglePlayEnabled()) {
            body += "<google-store>1</google-store>";
            if (iapData != null) {
                sku = iapData.getSku();
                token = iapData.getToken();
                if (sku != null && token != null) {
                    body += String.format(XML_TAG_PATTERN, "sku", sku);
                    body += String.format(XML_TAG_PATTERN, "token", token);
                    if (!TextUtils.isEmpty(iapData.getUserId())) {
                        body += String.format(XML_TAG_PATTERN, "userid", iapData.getUserId());
                    }
                }
            }
        }

        HttpRequestHelper helper = new HttpRequestHelper("get-issues");
        helper.setRequestBody(body);
        helper.getResponseElement().getChild("issue").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                // If the response has several issue elements, a later one overwrites keys already
                // set by an earlier one.
                for (int i = 0; i < attributes.getLength(); i++) {
                    result.put(attributes.getLocalName(i), attributes.getValue(i));
                }
            }
        });

        List<IapProduct> iapProducts = new LinkedList<IapProduct>();
        // A final alias is needed so the listener can add to the list while iapProducts can still
        // be set to null after the request.
        final List<IapProduct> productList = iapProducts;
        helper.getResponseElement().getChild("products").getChild("product-id").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                IapProduct iapProduct = new IapProduct(attributes.getValue("product-name"), attributes.getValue("sku"), "1".equals(attributes.getValue("is-subscription")), "1".equals(attributes.getValue("non-consumable")), "1".equals(attributes.getValue("is-renewable")), attributes.getValue("back-issues"));
                Date subscriptionStartDate = iapProduct.getSubscriptionStartDate();
                // Non-subscription products are always kept. A subscription is kept when it has no
                // start date, or when the requested date is strictly after that start date; a date
                // equal to the start date is dropped.
                if (!iapProduct.isSubscription() || subscriptionStartDate == null || date.after(subscriptionStartDate)) {
                    productList.add(iapProduct);
                }
            }
        });

        helper.sendRequest(service);
        // Products are returned only when at least one passed the filter and neither sku nor token
        // was non-null. If iapData had a sku but no token, nothing was added to the body, yet the
        // list is still dropped.
        if (productList.size() <= 0 || sku != null || token != null) {
            iapProducts = null;
        }

        return new GetIssuesResponse(result, iapProducts, service);
    }

    /**
     * Same request as requestConfirmedBackIssue, plus two cases that throw NotValidCCException out
     * of the listener: request-access-result 102, and a description equal to
     * ERROR_ARCHIVED_ISSUE_BUYING (ignoring case). The method returns false only when the issue's
     * result attribute is "7"; otherwise it returns true.
     */
    public static boolean requestConfirmedBackIssueCcHandle(String cid, final Date date, boolean includeSupplements, final NDWrapper<String> message, Service service) {
        String body = String.format(XML_TAG_PATTERN, "CID", cid);
        body += String.format(XML_TAG_PATTERN, "issueDate", getDateFormat().format(date));
        body += "<enable-purchase-confirmed>1</enable-purchase-confirmed>";
        body += includeSupplements ? "<include-supplements>1</include-supplements>" : "";
        final NDWrapper<Boolean> result = new NDWrapper<Boolean>(true);

        HttpRequestHelper helper = new HttpRequestHelper("get-issues").setRequestBody(body);
        helper.getResponseElement().getChild("issue").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                String res = attributes.getValue("result");

                if ("7".equals(res)) {
                    result.value = false;
                }

                // message is set before the throw, so the caller has the localized text even when
                // the exception escapes.
                if ("102".equals(attributes.getValue("request-access-result"))) {
                    message.value = GApp.sInstance.getString(R.string.error_request_access_result_102);
                    throw new NotValidCCException(attributes.getValue("result-full-description"));
                } else if ("103".equals(attributes.getValue("request-access-result"))) {
                    message.value = GApp.sInstance.getString(R.string.error_request_access_result_103);
                } else {
                    message.value = attributes.getValue("result-full-description");

                    if (message.value.equalsIgnoreCase(ERROR_ARCHIVED_ISSUE_BUYING)) {
                        throw new NotValidCCException(message.value);
                    }
                }
            }
        });

        // Only NotValidCCException is rethrown; an AssertionError or any other exception is
        // logged, and the method returns whatever result was set before the failure, true by
        // default.
        try {
            helper.sendRequest(service);
        } catch (NotValidCCException e) {
            throw e;
        } catch (AssertionError ae) {
            ae.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.value;
    }

    /**
     * Parses the response like requestConfirmedBackIssueCcHandle but never throws. Codes 102 and
     * 103 give localized messages, any other value gives the server description, and result is
     * false only for result "7".
     */
    public static boolean requestConfirmedBackIssue(String cid, final Date date, boolean includeSupplements, final NDWrapper<String> message, Service service) {
        String body = String.format(XML_TAG_PATTERN, "CID", cid);
        body += String.format(XML_TAG_PATTERN, "issueDate", getDateFormat().format(date));
        body += "<enable-purchase-confirmed>1</enable-purchase-confirmed>";
        body += includeSupplements ? "<include-supplements>1</include-supplements>" : "";
        final NDWrapper<Boolean> result = new NDWrapper<Boolean>(true);

        HttpRequestHelper helper = new HttpRequestHelper("get-issues").setRequestBody(body);
        helper.getResponseElement().getChild("issue").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                String res = attributes.getValue("result");

                if ("7".equals(res)) {
                    result.value = false;
                }

                if ("102".equals(attributes.getValue("request-access-result"))) {
                    message.value = GApp.sInstance.getString(R.string.error_request_access_result_102);
                } else if ("103".equals(attributes.getValue("request-access-result"))) {
                    message.value = GApp.sInstance.getString(R.string.error_request_access_result_103);
                } else {
                    message.value = attributes.getValue("result-full-description");
                }
            }
        });

        try {
            helper.sendRequest(service);
        } catch (AssertionError ae) {
            ae.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result.value;
    }

    /**
     * A null or empty list sends nothing. Otherwise each id becomes a self-closing element, so [5,
     * 9] gives "<message id='5'/><message id='9'/>". The response is not read, and exceptions
     * reach the caller.
     */
    public static void deleteMessages(Service service, List<Long> msgIds) throws Exception {
        if (msgIds == null || msgIds.size() == 0) {
            return;
        }

        StringBuilder body = new StringBuilder();

        for (long id: msgIds) {
            body.append("<message id='").append(id).append("'/>");
        }

        HttpRequestHelper helper = new HttpRequestHelper("delete-messages");
        helper.setRequestBody(body.toString());
        helper.sendRequest(service);
    }

    /**
     * Confirmed purchase with an optional promo code; the code is XML-encoded only when it is
     * non-empty.
     */
    public static BundlePurchaseStatus purchaseBundle(int productId, List<Pair<String, Date>> newspaperCids, String minimumRequestedPaper, String promoCode)throws Exception {
        return generalPurchaseBundle(productId, true, newspaperCids, minimumRequestedPaper, promoCode);
    }

    public static BundlePurchaseStatus purchaseBundle(int productId, List<Pair<String, Date>> newspaperCids, String minimumRequestedPaper)throws Exception {
        return generalPurchaseBundle(productId, true, newspaperCids, minimumRequestedPaper);
    }

    /**
     * Passes confirmed = false and no minimum paper, so no cid is ever marked main-title and the
     * server only reports the price.
     */
    public static BundlePurchaseStatus lookupBundle(int productId, List<Pair<String, Date>> newspaperCids)throws Exception {
        return generalPurchaseBundle(productId, false, newspaperCids, null);
    }

    /**
     * The status type depends on whether newspaperCids is null: a non-null list gives a
     * FlexibleBundlePurchaseStatus and one cid element per pair, and null gives a
     * NonFlexibleBundlePurchaseStatus with no cids. The request always goes to the primary
     * service, and the body is attached through setExtendedAuthRequestBody rather than
     * setRequestBody.
     */
    private static BundlePurchaseStatus generalPurchaseBundle(int productId, boolean confirmed, List<Pair<String, Date>> newspaperCids, String minimumRequestedPaper, String promoCode) throws Exception {
        HttpRequestHelper helper = new HttpRequestHelper("purchase-bundle");
        StringBuilder body = new StringBuilder();
        body.append("<product-id>").append(productId).append("</product-id>");
        body.append("<confirmed>").append(confirmed ? 1 : 0).append("</confirmed>");

        if (!Extensions.isNullOrEmpty(promoCode)) {
            body.append("<promocode>").append(XmlHelper.XmlEncode(promoCode)).append("</promocode>");
        }

        boolean shortRootType = newspaperCids != null;

        if (shortRootType) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            for (Pair<String, Date> pair: newspaperCids) {
                String cid = pair.first;
                Date issueDate = pair.second;

                // A cid is marked as main title only on confirmed purchases, and only when it
                // equals minimumRequestedPaper.
                boolean isMainTitle = confirmed && minimumRequestedPaper != null && minimumRequestedPaper.equals(cid);
                String cidTag = "<cid " + (isMainTitle ? "main-title='1'" : "");
                if (issueDate != null) {
                    // For pair ("abc", date) marked main, the output is <cid main-title='1'
                    // issue-date="yyyy-MM-dd">abc</cid>; with no date and no mark it is "<cid
                    // >abc</cid>".
                    body.append(cidTag).append(" issue-date=\"").append(df.format(issueDate)).append("\">").append(cid).append("</cid>");
                } else {
                    body.append(cidTag).append(">").append(cid).append("</cid>");
                }
            }
        }

        final BundlePurchaseStatus status = shortRootType ? new FlexibleBundlePurchaseStatus() : new NonFlexibleBundlePurchaseStatus();
        Element rootElement = helper.getResponseElement();
        rootElement.getChild("status").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                status.setStatus(body);
            }
        });

        rootElement.getChild("full-price").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                ((FlexibleBundlePurchaseStatus) status).setFullPrice(body);
            }
        });

        rootElement.getChild("discount").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                ((FlexibleBundlePurchaseStatus) status).setDiscount(body);
            }
        });

        rootElement.getChild("adjusted-price").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                ((FlexibleBundlePurchaseStatus) status).setAdjustedPrice(body);
            }
        });

        // A flexible status has no separate price, so price is stored as its full price.
        rootElement.getChild("price").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (status instanceof NonFlexibleBundlePurchaseStatus) {
                    ((NonFlexibleBundlePurchaseStatus) status).setPrice(body);
                } else {
                    ((FlexibleBundlePurchaseStatus) status).setFullPrice(body);
                }
            }
        });

        Service service = ServiceManager.getPrimaryService();
        helper.setExtendedAuthRequestBody(service, body.toString());
        helper.sendRequest(service);

        return status;
    }

    private static BundlePurchaseStatus generalPurchaseBundle(int productId, boolean confirmed, List<Pair<String, Date>> newspaperCids, String minimumRequestedPaper) throws Exception {
        return generalPurchaseBundle(productId, confirmed, newspaperCids, minimumRequestedPaper, null);
    }

    /**
     * Sends a separate get-subscription-status request first (getUserBundleStatuses), so the date
     * ranges are known before this response is parsed. Then parses bundle-products into a map from
     * product id to purchased cids, in insertion order. Each product-id, product-name, status and
     * user-product-id value becomes the current context for the cid and issue elements that follow
     * it. Network errors are logged, and whatever was parsed is returned.
     */
    public static HashMap<String, ArrayList<PurchasedBundleCid>> getUserBundles(final Service service) {
        HttpRequestHelper helper = new HttpRequestHelper("get-user-bundles");
        Element rootElement = helper.getResponseElement().getChild("bundle-products");
        final LinkedHashMap<String, ArrayList<PurchasedBundleCid>> result = new LinkedHashMap<String, ArrayList<PurchasedBundleCid>>();
        final ArrayList<String> purchasedProductIds = new ArrayList<String>();
        final NDWrapper<String> currentProductId = new NDWrapper<String>();
        final NDWrapper<String> userProductId = new NDWrapper<String>();
        final NDWrapper<String> currentProductName = new NDWrapper<String>();
        final NDWrapper<String> currentStatus = new NDWrapper<String>();
        final NDWrapper<Date> currentRenewDate = new NDWrapper<Date>();
        final List<BundleStatus> bundles = getUserBundleStatuses(service);

        rootElement.getChild("user-product-id").setEndTextElementListener(new EndTextElementListener() {
            public void end(String text) {
                userProductId.value = text;
                // Every user-product-id is also kept in order, for the index-based pass after
                // parsing.
                purchasedProductIds.add(text);
            }
        });

        rootElement.getChild("product-id").setEndTextElementListener(new EndTextElementListener() {
            public void end(String text) {
                // A repeated product-id reuses its existing list, so entries from both occurrences
                // are added to the same list.
                if (!result.containsKey(text)) {
                    result.put(text, new ArrayList<PurchasedBundleCid>());
                }
                currentProductId.value = text;
            }
        });

        rootElement.getChild("product-name").setEndTextElementListener(new EndTextElementListener() {
            public void end(String text) {
                currentProductName.value = text;
            }
        });

        rootElement.getChild("status").setEndTextElementListener(new EndTextElementListener() {
            public void end(String text) {
                currentStatus.value = text;
            }
        });

        rootElement.getChild("renew-date").setEndTextElementListener(new EndTextElementListener() {
            public void end(String text) {
                try {
                    // Uses the shared formatter; if the text does not parse, the current time is
                    // used instead.
                    currentRenewDate.value = sDateFormat.parse(text);
                } catch (ParseException e) {
                    currentRenewDate.value = new Date();
                    e.printStackTrace();
                }
            }
        });

        rootElement.getChild("flexible-cids").getChild("cid").setEndTextElementListener(new EndTextElementListener() {
            public void end(String text) {
                ArrayList<PurchasedBundleCid> list = result.get(currentProductId.value);

                // A cid seen before any product-id finds no list and is skipped.
                if (list != null) {
                    // Adds one entry per status that BundleStatus.find returns for the current
                    // product and user product, so one cid can appear several times with different
                    // issue date ranges.
                    final List<BundleStatus> statuses = BundleStatus.find(bundles, currentProductId.value, userProductId.value);
                    for (BundleStatus bundle : statuses) {
                        PurchasedBundleCid purchasedBundleCid = new PurchasedBundleCid(text, currentStatus.value);
                        purchasedBundleCid.setProductName(currentProductName.value);
                        purchasedBundleCid.setIssueDates(bundle.getIssueStarDate(), bundle.getIssueEndDate());
                        list.add(purchasedBundleCid);
                    }

                }
            }
        });

        rootElement.getChild("flexible-issues").getChild("flexible-issue").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                try {
                    ArrayList<PurchasedBundleCid> list = result.get(currentProductId.value);
                    String cid = attributes.getValue("cid");
                    String issueDate = attributes.getValue("issue-date");
                    PurchasedBundleCid purchasedBundleCid = new PurchasedBundleCid(cid, currentStatus.value);
                    // A single flexible issue uses the same date for both start and end of its
                    // range.
                    purchasedBundleCid.setIssueDates(issueDate, issueDate);
                    purchasedBundleCid.setProductName(currentProductName.value);
                    // If no product-id came first, list is null, and the resulting exception is
                    // caught and logged below.
                    list.add(purchasedBundleCid);
                } catch (Exception ex) {
                    Logger.sInstance.e("PRRequests :::  ", "Unable to process flexible-issues info");
                }
            }
        });


        try {
            helper.sendRequest(service);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // i moves in step with the map's insertion order and indexes purchasedProductIds, so this
        // pass assumes one user-product-id per product key, in the same order.
        int i = 0;
        for (String key : result.keySet()) {
            ArrayList<PurchasedBundleCid> pc = result.get(key);

            // Only products that got no cids from the response are filled here, using the catalog
            // Bundle's newspaper ids and each matching status's date range.
            if (pc != null && pc.size() == 0) {
                String currentUserProductId = purchasedProductIds.get(i);
                final List<BundleStatus> bundlestatuses = BundleStatus.find(bundles, key, currentUserProductId);

                for (BundleStatus status : bundlestatuses) {
                    Bundle theBundle = Bundle.getBundle(service.getId(), key);
                    // If the bundle is not in the local catalog for this service, the product
                    // keeps its empty list.
                    if (theBundle != null) {
                        for (String cid : theBundle.getNewspaperIds()) {
                            PurchasedBundleCid purchasedBundleCid = new PurchasedBundleCid(cid, currentStatus.value);
                            purchasedBundleCid.setProductName(currentProductName.value);
                            purchasedBundleCid.setIssueDates(status.getIssueStarDate(), status.getIssueEndDate());
                            pc.add(purchasedBundleCid);
                        }
                    }
                }
            }

            i++;
        }

        return result;
    }

    /**
     * Collects the text of each name element in response order; exceptions from sendRequest reach
     * the caller.
     */
    public static ArrayList<String> getAllowedCreditCards(Service service) throws Exception {
        HttpRequestHelper helper = new HttpRequestHelper("get-allowed-credit-cards");
        final ArrayList<String> allowedCreditCards = new ArrayList<String>();

        helper.getResponseElement().getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                allowedCreditCards.add(body);
            }
        });

        helper.sendRequest(service);

        return allowedCreditCards;
    }

    /**
     * Returns {user vote, like count, hate count}; an entry stays null if its element is absent.
     * An exception out of sendRequest makes the method return null instead of a partly filled
     * array.
     */
    public static Integer[] ArticleSendVote(String cid, Service service, Date date, String articleUid, int vote) {
        // Locale.US formatting keeps the numbers in ASCII digits whatever the device locale.
        String body = String.format(Locale.US, "<articleid>%s</articleid>", articleUid);
        body += String.format(Locale.US, "<vote>%s</vote>", vote);
        body += String.format(Locale.US, "<cid>%s</cid>", cid);
        body += String.format(Locale.US, "<issue-date>%s</issue-date>", getDateFormat().format(date));

        Integer[] result = new Integer[3];

        HttpRequestHelper helper = new HttpRequestHelper("vote");
        helper.setRequestBody(body);
        final Integer[] integers = result;

        helper.getResponseElement().getChild("user-vote").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                integers[0] = Integer.parseInt(body);
            }
        });

        helper.getResponseElement().getChild("like-it-votes").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                integers[1] = Integer.parseInt(body);
            }
        });

        helper.getResponseElement().getChild("hate-it-votes").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                integers[2] = Integer.parseInt(body);
            }
        });

        try {
            helper.sendRequest(service);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Uses a new OnlineServices instance in a one-entry map, so only its own URL list is filled
     * and the shared ResourceUrl.SERVICES entries are not touched. Returns the first URL, or null
     * if the service sent none.
     */
    public static String getOnlineViewUrl(Service service) throws Exception {
        final ResourceUrl resourceUrl = new ResourceUrl.OnlineServices();
        Map<String, ResourceUrl> map = new HashMap<String, ResourceUrl>();
        map.put(resourceUrl.service, resourceUrl);

        HttpRequestHelper helper = new HttpRequestHelper("get-base-urls").setAppendAuthInfo(false);
        getResourceUrlInternal(map, helper.getResponseElement());
        helper.sendRequest(service);

        return resourceUrl.url.isEmpty() ? null : resourceUrl.url.get(0);
    }

    /**
     * Unless localResource is set or there is no network, tries the online services in
     * reachability order; if none are marked online, it tries all services sorted with the primary
     * one first. The first service that answers fills ResourceUrl.SERVICES and the method returns
     * true. Otherwise the bundled asset is parsed into the same map. The method then returns
     * false, or, if some request threw, rethrows the last error wrapped in a RuntimeException.
     */
    public static boolean getResourceUrl(boolean localResource) throws Exception {
        Throwable exception = null;

        if (!localResource && NetworkConnectionManager.isNetworkAvailable()) {
            List<Service> onlineServices = GApp.sInstance.getServiceReachability().getOnlineServices(true);

            if (onlineServices.isEmpty()) {
                onlineServices = GApp.sInstance.getServiceReachability().sortServices(new ArrayList<Service>(ServiceManager.getServices()), ServiceManager.getPrimaryService());
            }

            for (Service s : onlineServices) {
                try {
                    HttpRequestHelper helper = new HttpRequestHelper("get-base-urls").setAppendAuthInfo(false);
                    getResourceUrlInternal(ResourceUrl.SERVICES, helper.getResponseElement());
                    helper.sendRequest(s);

                    ResourceUrl onlineViewUrl = ResourceUrl.ONLINE_SERVICES;
                    // Writes to the database only when the first online-view URL differs from the
                    // one the service already stores.
                    if (onlineViewUrl != null && !onlineViewUrl.url.isEmpty() && !onlineViewUrl.url.get(0).equals(s.getOnlineViewUrl())) {
                        s.setOnlineViewUrl(onlineViewUrl.url.get(0));
                        ServiceDbAdapter.update(s);
                    }

                    return true;
                } catch (Throwable t) {
                    // Only the last failure is kept; earlier ones are only printed.
                    exception = t;
                    t.printStackTrace();
                }
            }
        }

        InputStream in = null;

        try {
            in = GApp.sInstance.getAssets().open("resources/get-base-urls.xml");
            // The asset is read as an nd root with a response child, with the same service/url
            // listeners as the online path.
            RootElement root = new RootElement("nd");
            getResourceUrlInternal(ResourceUrl.SERVICES, root.getChild("response"));
            android.util.Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Throwable t) {
        } finally {
            FileUtil.closeStream(in);
        }

        if (exception != null) {
            throw new RuntimeException(exception);
        }

        return false;
    }

    /**
     * Fills URLs only for services already present in hash; a service element with an unknown name
     * attribute is ignored, along with its url children. For a known name, the version is stored
     * ("" when absent) and the URL list is cleared, so two url children replace the old list with
     * exactly those two.
     */
    public static void getResourceUrlInternal(final Map<String, ResourceUrl> hash, Element root) {
        final NDWrapper<ResourceUrl> lastService = new NDWrapper<ResourceUrl>();
        root.getChild("service").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                String serviceName = attributes.getValue("name");
                String version = attributes.getValue("version");
                lastService.value = hash.get(serviceName);

                if (lastService.value != null) {
                    lastService.value.onlineVersion = version == null ? "" : version;
                    lastService.value.url.clear();
                }
            }
        });

        root.getChild("service").getChild("url").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Empty url texts are skipped.
                if (!TextUtils.isEmpty(body) && lastService.value != null) {
                    lastService.value.url.add(body);
                }
            }
        });
    }

    /**
     * Builds a two-page spread around the article's page. On a middle page, left is the page
     * number if it is a left page and one less otherwise, and right is left + 1; page 7 as a right
     * page gives left 6, right 7. On the first or last page both equal the page number.
     * which-pages is 2 for a right page and 1 otherwise. Returns the bookmark-link text, or null.
     */
    public static String createBookmark(Article article) throws Exception {
        int leftPage;
        int rightPage;
        if (!article.getPage().isFirstPage() && !article.getPage().isLastPage()) {
            leftPage = article.getPage().getNumber();
            if (!article.getPage().isLeftPage()){
                leftPage--;
            }
            rightPage = leftPage + 1;
        } else {
            rightPage = article.getPage().getNumber();
            leftPage = rightPage;
        }

        final MyLibraryItem item = article.getIssue().getMyLibraryItem();
        final NDWrapper<String> result = new NDWrapper<String>();
        HttpRequestHelper helper = new HttpRequestHelper("create-bookmark");
        helper.setRequestBody("<cid>" + item.getCid() + "</cid>" +
                "<current-page-number>" + article.getPage().getNumber() + "</current-page-number>" +
                "<left-page-number>" + leftPage + "</left-page-number>" +
                "<right-page-number>" + rightPage + "</right-page-number>" +
                "<which-pages>" + (article.getPage().isRightPage() ? 2 : 1) + "</which-pages>" +
                "<article-id>" + article.getArticleUID() + "</article-id>" +
                "<issue-date>" + item.getIssueDateString("yyyy-MM-dd") + "</issue-date>");

        helper.getResponseElement().getChild("bookmark-link").setEndTextElementListener(new EndTextElementListener() {
            public void end(String text) {
                if (!TextUtils.isEmpty(text)) {
                    result.value = text;
                }
            }
        });

        // Sent to the service named by the issue's library item, or to the default that
        // getByNameOrDefault returns.
        helper.sendRequest(ServiceManager.getByNameOrDefault(article.getIssue().getMyLibraryItem().getServiceName()));
        return result.value;
    }

    /**
     * Sends a bare ping with neither auth nor client info. A ResponseException still counts as
     * reachable; only other exceptions give false.
     */
    public static boolean isServerReachable(Service service, int timeout) {
        HttpRequestHelper ping = new HttpRequestHelper("ping").setAppendAuthInfo(false).setAppendClientInfo(false);
        boolean result = true;

        try {
            ping.sendRequest(service, timeout);
        } catch (HttpRequestHelper.ResponseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Reduces a URL string to its host part for logging; an empty or unparsable input is returned
     * unchanged.
     */
    private static String getHostName(String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                url = new URL(url).getHost();
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return url;
    }

    /**
     * Passes the Bundle straight to the helper as the body; exceptions reach the caller.
     */
    public static void setUserSettings(android.os.Bundle extra, Service service) throws Exception {
        HttpRequestHelper helper = new HttpRequestHelper("set-user-settings");
        helper.setRequestBody(extra);
        helper.sendRequest(service);
    }

    /**
     * A null request hash means no request and a null return. Inside the lock a cached element is
     * reused unless force is set; a fresh non-null element is cached for 15 minutes (900,000 ms).
     * A null response is not cached, so the next call fetches again.
     */
    public static JsonElement getPreloadData(boolean force, Service service) {
        JsonRequestHelper helper = new JsonRequestHelper("preload");
        String key = helper.getRequestHash(service);
        JsonElement element = null;
        if (key != null) {
            synchronized (mPreloadDataLoading) {
                if (!force) {
                    element = (JsonElement) CACHE.get(key);
                }
                if (element == null) {
                    element = helper.sendRequest(service);
                    if (element != null) {
                        CACHE.add(key, new Date().getTime() + 15 * 60 * 1000, element);
                    }
                }
            }
        }

        return element;
    }

    public static JsonElement getNewsFeedData(int maxItems, boolean cleaned, boolean reset, Service service) {
        JsonRequestHelper helper = new JsonRequestHelper("TopNewsFeed/GetFeed");
        // For 20, true, false the query is "maxItems=20&cleaned=true&reset=false"; the result is
        // not cached.
        helper.setRequestParams(String.format(Locale.US, "maxItems=%d&cleaned=%s&reset=%s", maxItems, cleaned, reset));
        return helper.sendRequest(service);
    }

    /**
     * Uses the same get-subscription-status endpoint as getSubscriptionStatus, but reads only the
     * bundle attributes with issue date ranges. Any error is logged, and the bundles parsed so far
     * are returned, so the list may be empty but is never null.
     */
    public static List<BundleStatus> getUserBundleStatuses(Service service) {
        HttpRequestHelper helper = new HttpRequestHelper("get-subscription-status");
        final List<BundleStatus> result = new ArrayList<BundleStatus>();

        try {
            helper.getResponseElement().getChild("bundles").getChild("bundle").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    final String bundleId = attributes.getValue("bundle-id");
                    final String userBundleId = attributes.getValue("user-bundle-id");
                    final String issueStartDate = attributes.getValue("issue-start-date");
                    final String issueEndDate = attributes.getValue("issue-finish-date");
                    BundleStatus bundleStatus = new BundleStatus(bundleId, userBundleId, issueStartDate, issueEndDate);
                    result.add(bundleStatus);
                }
            });

            helper.sendRequest(service);
        } catch (Exception ex) {
            Logger.sInstance.e(PRRequests.class.getSimpleName(), "Unable to process bundle info");
        }

        return result;
    }

    /**
     * Reads account-status into a new UserSubscriptionStatus and each bundle into its
     * account-bundle list. An exception from sendRequest makes the method return null.
     */
    public static UserSubscriptionStatus getSubscriptionStatus(final Service service) {
        UserSubscriptionStatus result = new UserSubscriptionStatus();
        HttpRequestHelper helper = new HttpRequestHelper("get-subscription-status");

        try {
            final UserSubscriptionStatus subscriptionStatus = result;
            helper.getResponseElement().getChild("account-status").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    subscriptionStatus.setSubscriptionPlan(attributes.getValue("subscription-plan"));
                    subscriptionStatus.setSubscriptionPlanId(attributes.getValue("subscription-id"));

                    // Each numeric attribute is parsed in its own try, so one missing or bad value
                    // does not stop the others from being set.
                    try {
                        subscriptionStatus.setSubscriptionStatus(Integer.parseInt(attributes.getValue("subscription-status")));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    try {
                        subscriptionStatus.setRemainingCredits(Integer.parseInt(attributes.getValue("remaining-free-credits")));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    subscriptionStatus.setIsTrial("1".equals(attributes.getValue("trial")));

                    try {
                        String expirationDate = attributes.getValue("expiration-date");

                        if (!TextUtils.isEmpty(expirationDate)) {
                            subscriptionStatus.setExpirationDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(expirationDate));
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    subscriptionStatus.setUnlimited("1".equals(attributes.getValue("is-unlimited-account")));
                    // Bookmarks are allowed only when allow-bookmarks is "1" and max-bookmarks
                    // parses to more than 0; missing or invalid text gives -1. The flag is stored
                    // in user settings under this service's name.
                    GApp.sInstance.getUserSettings().setSubscriptionBookmarksAllowed(service.getName(), "1".equals(attributes.getValue("allow-bookmarks")) && Extensions.tryParse(attributes.getValue("max-bookmarks"), -1) > 0);
                }
            });

            helper.getResponseElement().getChild("bundles").getChild("bundle").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    try {
                        final String bundleId = attributes.getValue("bundle-id");
                        final boolean isFreeTrialBundle = "1".equals(attributes.getValue("is-free-trial-bundle"));
                        BundleStatus bundleStatus = new BundleStatus(bundleId, isFreeTrialBundle);
                        String issueEndDate = attributes.getValue("finish-date");
                        final String currentServerDate = attributes.getValue("current-server-time");

                        if (issueEndDate != null && currentServerDate != null) {
                            // Appending " GMT" lets the trailing z in the pattern read both times
                            // as GMT. Example: server time 12:00:00 while the device reads
                            // 12:05:00 gives a delta of +300,000 ms, so an end of 18:00:00 server
                            // time is stored as 18:05:00 device time.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
                            try {
                                // shift the server-side end date by the offset between device and server clocks
                                Date serverTime = sdf.parse(currentServerDate + " GMT");
                                long serverNow = serverTime.getTime();
                                long delta = System.currentTimeMillis() - serverNow;
                                Date endDate = sdf.parse(issueEndDate + " GMT");
                                long lendDate = endDate.getTime();
                                lendDate += delta;
                                bundleStatus.setEndDate(lendDate);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The list is created on the first bundle, so it stays null when the
                        // response has no bundles.
                        if(subscriptionStatus.getAccountBundles() == null)
                        {
                            subscriptionStatus.setAccountBundles(new ArrayList<BundleStatus>());
                        }
                        subscriptionStatus.getAccountBundles().add(bundleStatus);
                    } catch (Exception ex) {
                        Logger.sInstance.e(PRRequests.class.getSimpleName(), "Unable to process bundle info");
                    }
                }
            });
            helper.sendRequest(service);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Returns the cached array unless force is set. Otherwise loads the field definitions from the
     * base config and then from the app's registration_config resource, binds one listener per
     * field's XML name, and sends the request. After the response, each country field gets ";" and
     * a country code appended. The result is cached for 15 minutes; any exception returns null and
     * caches nothing.
     */
    public static SparseArray<RegistrationFieldData> getUserInfo(Service service, boolean force){
        HttpRequestHelper helper = new HttpRequestHelper("get-user-profile");
        helper.setRequestBody("<get-additional-info>1</get-additional-info>");
        String cacheKey = helper.getRequestHash(service);

        SparseArray<RegistrationFieldData> cached;

        if (!force && (cached = (SparseArray<RegistrationFieldData>) CACHE.get(cacheKey)) != null) {
            return cached;
        }

        final SparseArray<RegistrationFieldData> result = new SparseArray<RegistrationFieldData>();
        SparseArray<RegistrationFieldData> userInfo;
        try {
            RegistrationUtils.readConfig(result, R.raw.registration_config_base);
            // The resource is looked up by name at run time, so each build can supply its own
            // field list on top of the base config.
            RegistrationUtils.readConfig(result, GApp.sInstance.getResources().getIdentifier("registration_config", "raw", GApp.sInstance.getPackageName()));
            Element element = helper.getResponseElement();
            final NDWrapper<String> personalCountryCode = new NDWrapper<>();
            final NDWrapper<String> countryCode = new NDWrapper<>();

            for (int i = 0; i < result.size(); ++i) {
                final RegistrationFieldData data = result.valueAt(i);
                try {
                    // A failure to bind one field is logged and the loop goes on to the next
                    // field.
                    element.getChild(data.getXmlEntryName()).setEndTextElementListener(new EndTextElementListener() {
                        @Override
                        public void end(String body) {
                            data.setXmlEntryValue(body);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            element.getChild("personal-country-code").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    personalCountryCode.value = body;
                }
            });
            element.getChild("country-code").setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    countryCode.value = body;
                }
            });
            // The name and email fields are also set from account-status attributes; where a field
            // also has its own element listener, the one that runs later sets the final value.
            element.getChild("account-status").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    RegistrationFieldData field = result.get(R.id.user_first_name);
                    if (field != null) {
                        field.setXmlEntryValue(attributes.getValue("first-name"));
                    }
                    field = result.get(R.id.user_last_name);
                    if (field != null) {
                        field.setXmlEntryValue(attributes.getValue("last-name"));
                    }
                    field = result.get(R.id.user_email);
                    if (field != null) {
                        field.setXmlEntryValue(attributes.getValue("user-name"));
                    }
                }
            });

            helper.sendRequest(service);

            RegistrationFieldData field = result.get(R.id.payment_credit_card_country);
            if (field != null && !Extensions.isNullOrEmpty(field.getXmlEntryValue())) {
                // Payment country prefers country-code and falls back to personal-country-code, so
                // a value "X" with country-code "CA" becomes "X;CA". Fields with an empty value
                // are left as they are.
                field.setXmlEntryValue(field.getXmlEntryValue() + ";" + (!Extensions.isNullOrEmpty(countryCode.value) ? countryCode.value : personalCountryCode.value));
            }
            field = result.get(R.id.user_credit_card_country);
            if (field != null && !Extensions.isNullOrEmpty(field.getXmlEntryValue())) {
                // The user card country uses the opposite preference: personal-country-code first,
                // then country-code.
                field.setXmlEntryValue(field.getXmlEntryValue() + ";" + (!Extensions.isNullOrEmpty(personalCountryCode.value) ? personalCountryCode.value : countryCode.value));
            }


            CACHE.add(cacheKey, new Date().getTime() + 15 * 60 * 1000, result);
            userInfo = result;
        } catch (Exception e) {
            e.printStackTrace();
            userInfo = null;
        }

        return userInfo;
    }

    /**
     * Runs getUserInfo with force = true each time the Observable is subscribed, on the
     * subscribing thread. It emits the result, which can be null, and then completes; onError is
     * never called.
     */
    public static Observable<SparseArray<RegistrationFieldData>> getUserInfoObservable(final Service service) {
        return Observable.create(new Observable.OnSubscribe<SparseArray<RegistrationFieldData>>() {
            @Override
            public void call(Subscriber<? super SparseArray<RegistrationFieldData>> subscriber) {
                SparseArray<RegistrationFieldData> userInfo = PRRequests.getUserInfo(service, true);
                subscriber.onNext(userInfo);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Sends a single product-id field through updateAccount. If any error codes came back, only
     * code 607 throws and the others pass silently. With no errors, a status other than "ok"
     * (ignoring case) throws with that status; a null status does not throw.
     */
    public static void updateSubscription(String subscriptionId) throws UpdateSubscriptionException {
        UpdateAccountStatus updateStatus = updateAccount(new ArrayList<Pair<String, String>>() {
            {
                add(new Pair<>("product-id", subscriptionId));
            }
        });

        if (updateStatus.errorCodes.size() > 0) {
            for (Pair<Integer, String> pair : updateStatus.errorCodes) {
                if (pair.first == 607) {
                    throw new UpdateSubscriptionException(pair.second);
                }
            }
        } else if (updateStatus.status != null && !"ok".equals(updateStatus.status.toLowerCase())) {
            throw new UpdateSubscriptionException(updateStatus.status);
        }
    }

    /**
     * Sends the update without the helper's auth info; instead the body has an authentication
     * block with device username, carrier, client number, activation number and then the caller's
     * pairs, followed by not-for-free = 1. The caller's values are inserted without XML encoding.
     * A send failure is logged, and the status parsed so far is returned; errorCodes is never
     * null.
     */
    public static UpdateAccountStatus updateAccount(List<Pair<String, String>> responseFieldMapping) {
        HttpRequestHelper helper = new HttpRequestHelper("update-account", true);
        helper.setAppendAuthInfo(false);
        StringBuilder multiField = new StringBuilder();
        multiField.append(String.format(XML_TAG_PATTERN, "device-username", XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceUserName())));
        multiField.append(String.format(XML_TAG_PATTERN, "carrier-id", XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getNetworkOperatorName())));
        multiField.append(String.format(Locale.US, XML_TAG_PATTERN, "client-number", GApp.sInstance.getGeneralInfo().getClientNumber()));
        multiField.append(String.format(XML_TAG_PATTERN, "activation-number", ServiceManager.getPrimaryService().getActivationNumber()));

        for (Pair<String, String> pair : responseFieldMapping) {
            multiField.append(String.format(XML_TAG_PATTERN, pair.first, pair.second));
        }

        String requestBody = String.format(XML_TAG_PATTERN, "authentication", multiField.toString());
        requestBody += String.format(XML_TAG_PATTERN, "not-for-free", "1");
        final UpdateAccountStatus status = new UpdateAccountStatus();
        final List<Pair<Integer, String>> errors = new ArrayList<Pair<Integer, String>>();
        final NDWrapper<Integer> currentErrorCode = new NDWrapper<Integer>();
        helper.getResponseElement().getChild("error-code").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Non-numeric codes become 0, which makes the next error-message be dropped.
                currentErrorCode.value = Extensions.tryParse(body, 0);
            }
        });

        helper.getResponseElement().getChild("error-message").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // A message is recorded only after a nonzero code; the code is then reset to 0, so
                // each code is used by at most one message.
                if (currentErrorCode.value != 0) {
                    errors.add(new Pair<Integer, String>(currentErrorCode.value, body));
                    currentErrorCode.value = 0;
                }
            }
        });
        helper.getResponseElement().getChild("status").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                status.status = body;
            }
        });
        helper.setRequestBody(requestBody);

        try {
            helper.sendRequest(ServiceManager.getPrimaryService());
        } catch (Exception e) {
            e.printStackTrace();
        }
        status.errorCodes = errors;
        return status;
    }

    /**
     * Returns the cached profile unless force is set, and otherwise caches a new one for one hour
     * (3,600,000 ms). Parsing also sets the print-subscriber phone flag and name on the service
     * object itself. The service is saved to the database only when the full name or photo URL
     * changed; a change to the logon name alone is not saved. Any exception returns null.
     */
    public static UserSocialProfile getUserSocialProfile(final Service service, boolean force) {
        HttpRequestHelper helper = new HttpRequestHelper("get-user-profile");
        String cacheKey = helper.getRequestHash(service);

        UserSocialProfile result;

        if (!force && (result = (UserSocialProfile) CACHE.get(cacheKey)) != null) {
            return result;
        }

        final UserSocialProfile profile = new UserSocialProfile();
        try {
            helper.getResponseElement().getChild("account-status").setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    profile.setFullName(attributes.getValue("first-name"), attributes.getValue("last-name"));
                    profile.setUserName(attributes.getValue("user-name"));
                    profile.setLogonName(attributes.getValue("logon-name"));
                    profile.setProfilePhotoUrl(attributes.getValue("profile-photo-url"));
                    profile.setUserRegisteredCountry(attributes.getValue("user-registered-country"));

                    service.setShowPrintSubscriberPhone("1".equals(attributes.getValue("show-print-subscriber-phone")));
                    service.setPrintSubscriberPhoneName(attributes.getValue("print-subscriber-phone-name"));
                }
            });

            helper.sendRequest(service);

            if (!Extensions.areEqual(service.getUserFullName(), profile.getFullName()) || !Extensions.areEqual(service.getProfilePhotoUrl(), profile.getProfilePhotoUrl())) {
                service.setLogonName(profile.getLogonName());
                service.setUserFullName(profile.getFullName());
                service.setProfilePhotoUrl(profile.getProfilePhotoUrl());
                ServiceDbAdapter.update(service);
            }

            CACHE.add(cacheKey, new Date().getTime() + 60 * 60 * 1000, profile);
            result = profile;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * The body is just the screen-size tag; only items whose isValid is true are kept. Exceptions
     * reach the caller.
     */
    public static List<AdvertisementItem> getSplashScreenAdvertisement(Service service) throws Exception {
        final HttpRequestHelper helper = new HttpRequestHelper("get-ad-splash-screen");
        final String tag = getScreenCharacteristicsTag();
        helper.setRequestBody(tag);


        final List<AdvertisementItem> advertisementItems = new ArrayList<>();

        addAdvertisementItemListener(helper, advertisementItems);


        helper.sendRequest(service);
        return advertisementItems;
    }

    /**
     * Like the splash request, with the cid added after the screen tag.
     */
    public static List<AdvertisementItem> getOrderAdvertisement(Service service, String cid) throws Exception {
        final HttpRequestHelper helper = new HttpRequestHelper("get-order-screen-ad");
        helper.setRequestBody(getScreenCharacteristicsTag() + "<cid>" + cid + "</cid>");


        final List<AdvertisementItem> advertisementItems = new ArrayList<>();

        addAdvertisementItemListener(helper, advertisementItems);


        helper.sendRequest(service);
        return advertisementItems;
    }

    /**
     * Unlike the other ad requests, popup items are kept without a validity check.
     */
    public static List<AdvertisementPopupItem> getAdvertisementPopupBanners(Service service) throws Exception {
        final HttpRequestHelper helper = new HttpRequestHelper("get-ad-popup-banners");
        String tag = getScreenCharacteristicsTag();

        helper.setRequestBody(tag);


        final List<AdvertisementPopupItem> advertisementPopupItems = new ArrayList<>();

        addAdvertisementPopupItemListener(helper, advertisementPopupItems);

        helper.sendRequest(service);
        return advertisementPopupItems;
    }

    /**
     * Sends the screen tag plus one item for the current issue, with its date formatted by
     * AdvertisementPlasticBag.sDateFormat. Send errors are logged, so the caller gets a list that
     * may be empty.
     */
    public static List<AdvertisementPopupItem> getTextViewAd(Service service, MyLibraryItem currentItem) {
        final HttpRequestHelper helper = new HttpRequestHelper("get-text-view-ad");
        String screenCharacteristicsTag = getScreenCharacteristicsTag();
        String item = "<item cid=\"%1$s\" date=\"%2$s\"/>";
        helper.setRequestBody(screenCharacteristicsTag + String.format(item, currentItem.getCid(), AdvertisementPlasticBag.sDateFormat.format(currentItem.getIssueDate())));

        final List<AdvertisementPopupItem> advertisementPopupItems = new ArrayList<>();

        addAdvertisementPopupItemListener(helper, advertisementPopupItems);
        try {
            helper.sendRequest(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return advertisementPopupItems;
    }

    /**
     * Sends one item element per library item after the screen tag; an empty list still sends the
     * screen tag alone. Each item in the response becomes a bag built from its attributes, in
     * response order.
     */
    public static List<AdvertisementPlasticBag> getAdvertisementPlasticBags(Service service, List<MyLibraryItem> items) throws Exception {
        final HttpRequestHelper helper = new HttpRequestHelper("get-ad-plastic-bag");
        final List<AdvertisementPlasticBag> plasticBags = new ArrayList<>();

        StringBuilder request = new StringBuilder();
        request.append(getScreenCharacteristicsTag());

        String newspaperItemString = "<item cid=\"%1$s\" date=\"%2$s\"/>";
        for (MyLibraryItem item : items) {
            request.append(String.format(newspaperItemString, item.getCid(), AdvertisementPlasticBag.sDateFormat.format(item.getIssueDate())));
        }

        helper.setRequestBody(request.toString());
        helper.getResponseElement().getChild("item").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                AdvertisementPlasticBag item = new AdvertisementPlasticBag(attributes);
                plasticBags.add(item);

            }
        });

        helper.sendRequest(service);
        return plasticBags;
    }

    /**
     * Adds every popup item to the list, without checking it.
     */
    private static void addAdvertisementPopupItemListener(HttpRequestHelper helper, final List<AdvertisementPopupItem> advertisementPopupItems) {
        helper.getResponseElement().getChild("item").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                final AdvertisementPopupItem item = new AdvertisementPopupItem(attributes);
                advertisementPopupItems.add(item);

            }
        });
    }

    /**
     * Builds an AdvertisementItem from each item's attributes and keeps it only if isValid returns
     * true.
     */
    private static void addAdvertisementItemListener(HttpRequestHelper helper, final List<AdvertisementItem> advertisementItems) {
        helper.getResponseElement().getChild("item").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                final AdvertisementItem item = new AdvertisementItem(attributes);
                if (item.isValid()) {
                    advertisementItems.add(item);
                }
            }
        });
    }


    /**
     * A 1080 by 1920 screen gives <screenSize width="1080" height="1920" scale="1"/>; scale is
     * always sent as 1.
     */
    private static String getScreenCharacteristicsTag() {
        String tag = "<screenSize width=\"%1$s\" height=\"%2$s\" scale=\"1\"/>";
        Pair<Integer, Integer> dimensions = ViewUtils.getScreenSize();
        return String.format(tag, dimensions.first, dimensions.second);
    }

    /**
     * The element name comes from the caller, so name "a" with value "b" gives "<a>b</a>"; the
     * value is not encoded. Always sent to the primary service, and failures are only logged.
     */
    public static void manageGiftedAccess(String name, String radiantAccessToken) {
        final HttpRequestHelper helper = new HttpRequestHelper("manage-gifted-access");
        StringBuilder body = new StringBuilder();
        body.append(String.format("<%s>", name)).append(radiantAccessToken).append(String.format("</%s>", name));
        helper.setRequestBody(body.toString());
        try {
            helper.sendRequest(ServiceManager.getPrimaryService());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same authentication block as updateAccount, but from the registration fields:
     * only non-empty values are added, each XML-encoded, and no not-for-free flag is sent. Sent to
     * the primary service without auth info; it returns the raw response node and lets exceptions
     * reach the caller.
     */
    public static XmlNode registerAccount(SparseArray<RegistrationFieldData> fieldsMapping) throws Exception {
        final HttpRequestHelper helper = new HttpRequestHelper("register-account", false, true);
        helper.setAppendAuthInfo(false);

        StringBuilder multiField = new StringBuilder();
        multiField.append(String.format(XML_TAG_PATTERN, "device-username", XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getDeviceUserName())));
        multiField.append(String.format(XML_TAG_PATTERN, "carrier-id", XmlHelper.XmlEncode(GApp.sInstance.getGeneralInfo().getNetworkOperatorName())));
        multiField.append(String.format(Locale.US, XML_TAG_PATTERN, "client-number", GApp.sInstance.getGeneralInfo().getClientNumber()));
        multiField.append(String.format(XML_TAG_PATTERN, "activation-number", ServiceManager.getPrimaryService().getActivationNumber()));

        for (int i = 0; i < fieldsMapping.size(); ++i) {
            RegistrationFieldData key = fieldsMapping.valueAt(i);
            String value = key.getXmlEntryValue();
            if (value != null && !Extensions.isNullOrEmpty(value)) {
                multiField.append(String.format(XML_TAG_PATTERN, key.getXmlEntryName(), XmlHelper.XmlEncode(value)));
            }
        }
        String requestBody = String.format(XML_TAG_PATTERN, "authentication", multiField.toString());
        helper.setRequestBody(requestBody);
        helper.sendRequest(ServiceManager.getPrimaryService());
        return helper.getResponseNode();
    }
}
