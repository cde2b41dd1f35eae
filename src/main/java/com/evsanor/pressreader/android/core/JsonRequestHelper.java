/*
 * Builds a JSON web-service request for a given service and sends it over HttpURLConnection,
 * returning the parsed response. The URL is made from the service's online token, the request type
 * and optional extra query parameters; a body set through either setRequestBody overload turns the
 * request into a POST. Failures are not thrown: getUrl, getRequestHash and sendRequest store them
 * in a shared field and return null, and callers read it through getError. sendRequestAsync runs
 * sendRequest on the RxJava io scheduler and turns that stored error into onError.
 */
package com.evsanor.pressreader.android.core;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class JsonRequestHelper {

    //region Fields

    private final String mRequestType;
    /**
     * Extra query text appended after the service URL; a leading ampersand is optional because
     * getUrl adds one when it is missing.
     */
    private String mRequestParams;
    /**
     * Takes precedence over mRequestString when both are set; setting either one switches
     * sendRequest from GET to POST.
     */
    private JsonElement mRequestObject;
    private String mRequestString;

    /**
     * Holds the latest failure recorded by this instance; no method in this class clears it.
     */
    private Exception mException;

    //endregion

    public JsonRequestHelper(String type) {
        mRequestType = type;
    }

    public JsonRequestHelper setRequestBody(String jsonString) {
        mRequestString = jsonString;
        return this;
    }

    public JsonRequestHelper setRequestBody(JsonElement jsonObject) {
        mRequestObject = jsonObject;
        return this;
    }

    public Exception getError() {
        return mException;
    }

    protected String getUrl(final Service service) {
        String url = null;

        // A missing token records an error and leaves the URL null, so no request is sent.
        String token = PRRequests.getOnlineToken(service);
        if (TextUtils.isEmpty(token)) {
            mException = new NullPointerException("Online token is null");
        } else {
            url = ResourceUrl.ONLINE_SERVICES.getServiceUrl(service, token, mRequestType);
            // An empty service URL becomes null without recording an error, so sendRequest then
            // returns null while getError stays unchanged.
            if (TextUtils.isEmpty(url)) {
                url = null;
            } else if (!TextUtils.isEmpty(mRequestParams)) {
                // With params "page=2" the URL gains "&page=2"; with "&page=2" the text is
                // appended as it is, so no double ampersand appears.
                final String delimiter = mRequestParams.startsWith("&") ? "" : "&";
                url += delimiter + mRequestParams;
            }
        }

        return url;
    }

    public JsonRequestHelper setRequestParams(final String params) {
        mRequestParams = params;
        return this;
    }

    public String getRequestHash(final Service service) {
        String urlConverted = null;

        String token = PRRequests.getOnlineToken(service);
        if (TextUtils.isEmpty(token)) {
            mException = new NullPointerException("Online token is null");
        } else {
            // Unlike getUrl, no request params are appended, so requests that differ only in their
            // params give the same value.
            urlConverted = ResourceUrl.ONLINE_SERVICES.getServiceUrl(service, token, mRequestType);
        }
        return urlConverted;
    }

    public Observable<JsonElement> sendRequestAsync(final Service service) {
        return Observable.create(new Observable.OnSubscribe<JsonElement>() {
            @Override
            public void call(Subscriber<? super JsonElement> subscriber) {
                // Runs synchronously on the subscribing io thread; success or failure is judged by
                // the stored exception field, not by a null result.
                JsonElement element = sendRequest(service);
                if (mException != null) {
                    subscriber.onError(mException);
                } else {
                    subscriber.onNext(element);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    @Deprecated
    public JsonElement sendRequest(final Service service) {
        JsonElement jsonElement = null;

        // Without a network an IOException is recorded and null is returned without opening a
        // connection.
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            mException = new IOException("No network connection");
        } else {
            final String sUrl = getUrl(service);
            if (TextUtils.isEmpty(sUrl)) {
                return null;
            }

            HttpURLConnection conn = null;
            try {
                final URL url = new URL(sUrl);
                conn = (HttpURLConnection) url.openConnection();

                if (mRequestObject == null && mRequestString == null) {
                    conn.setRequestMethod("GET");
                } else {
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=\"utf-8\"");
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");

                    if (mRequestObject != null) {
                        writer.write(mRequestObject.toString());
                    } else {
                        writer.write(mRequestString);
                    }
                    // Closing the writer flushes the UTF-8 body to the connection before the
                    // response code is requested.
                    writer.close();
                    os.close();
                }

                Logger.sInstance.log("JSON Web-Services", mRequestType + " [RQ]:\n" + url + "\n" +
                        (mRequestObject != null ? mRequestObject.toString() : mRequestString));

                // Reading the response code completes the exchange; only HTTP 200 is parsed, and
                // any other code returns null without recording an error.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                    try {
                        jsonElement = new JsonParser().parse(isr);

                        Logger.sInstance.log("JSON Web-Services", mRequestType + " [RS]:\n " + responseCode
                                + " Content: " + jsonElement.toString());
                    } finally {
                        FileUtil.closeStream(isr);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure here (bad URL, I/O or JSON parsing) is stored for getError, and the
                // result is reset to null.
                mException = e;
                jsonElement = null;
            } finally {
                if (conn != null) {
                    // Disconnect runs on both success and failure paths so the connection is
                    // always released.
                    conn.disconnect();
                }
            }
        }
        return jsonElement;
    }
}
