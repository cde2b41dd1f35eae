/*
 * Holds one recently read issue (cid, issue date, page width and height, owning service) and syncs
 * the list of such issues from the server into the local database. syncItemList sends the request
 * asynchronously and parses the reply on the computation scheduler. It turns each JSON entry into
 * a RecentItem and passes the batch to RecentItemsDbAdapter.insert for that service. The returned
 * observable emits true once after parsing and then completes.
 */
package com.evsanor.pressreader.android.core.catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.JsonRequestHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.trx.RecentItemsDbAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RecentItem {

    private String mCid;
    private Date mDate;
    private long mServiceId;
    private int mWidth;
    private int mHeight;

    public void setCID(String CID) {
        this.mCid = CID;
    }

    public String getCID() {
        return mCid;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Errors from the request observable itself reach the subscriber through flatMap, while
     * failures while parsing single entries are only logged.
     */
    public static Observable<Boolean> syncItemList(final Service service) {
        final JsonRequestHelper request = new JsonRequestHelper("user/getlatestreadissues");

        final Observable<JsonElement> response = request.sendRequestAsync(service);

        return response.observeOn(Schedulers.computation()).flatMap(new Func1<JsonElement, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(final JsonElement result) {
                return Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(final Subscriber<? super Boolean> subscriber) {
                        if (result != null && result.isJsonArray()) {
                            // Created for each call, so no formatter is shared between threads;
                            // dashes are stripped from the server value first, so a dashed
                            // year-month-day string becomes eight digits that fit this pattern.
                            SimpleDateFormat issueDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

                            JsonArray resultArray = result.getAsJsonArray();
                            if (resultArray != null) {
                                List<RecentItem> items = new ArrayList<RecentItem>(resultArray.size());
                                for (int i = 0; i < resultArray.size(); i++) {
                                    JsonElement obj = resultArray.get(i);
                                    JsonObject objJson = obj.getAsJsonObject();
                                    RecentItem item = new RecentItem();
                                    // Any failure in one entry skips only that entry, for example
                                    // a missing cid, a missing w, h or d key (get returns null
                                    // there) or an unparseable date; the rest of the batch is
                                    // still stored.
                                    try {
                                        item.setCID(objJson.getAsJsonPrimitive("cid").getAsString());

                                        // An explicit JSON null leaves width at 0; the same holds
                                        // for height below.
                                        if (!objJson.get("w").isJsonNull()) {
                                            item.setWidth(objJson.getAsJsonPrimitive("w").getAsInt());
                                        }

                                        if (!objJson.get("h").isJsonNull()) {
                                            item.setHeight(objJson.getAsJsonPrimitive("h").getAsInt());
                                        }

                                        // An explicit null date leaves mDate null.
                                        if (!objJson.get("d").isJsonNull()) {
                                            Date date = issueDateFormat.parse(objJson.getAsJsonPrimitive("d").getAsString().replace("-", ""));
                                            item.setDate(date);
                                        }

                                        item.setServiceId(service.getId());
                                    }
                                    catch (Throwable e) {
                                        e.printStackTrace();
                                        continue;
                                    }
                                    items.add(item);
                                }

                                // Called whenever the reply is an array, even if every entry was
                                // skipped and the list is empty.
                                RecentItemsDbAdapter.insert(items, service.getId());
                            }
                        }

                        // Emitted whether or not anything was stored, so true signals that the
                        // sync finished, not that items were found.
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }
                });
            }

        });
    }
    
    public long getServiceId() {
        return mServiceId;
    }
    
    public void setServiceId(long serviceId) {
        this.mServiceId = serviceId;
    }

    public int getWidth() {
        return mWidth;
    }


    public void setWidth(int width) {
        this.mWidth = width;
    }


    public int getHeight() {
        return mHeight;
    }


    public void setHeight(int height) {
        this.mHeight = height;
    }
}
