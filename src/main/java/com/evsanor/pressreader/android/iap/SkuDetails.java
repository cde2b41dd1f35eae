package com.evsanor.pressreader.android.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one in-app product, read from the store's JSON description; the price is the
 * formatted price shown to the user, e.g. "$2.99".
 */
public class SkuDetails {
    private final String mPrice;

    public SkuDetails(String skuDetailsJSON) throws JSONException {
        JSONObject fromData = new JSONObject(skuDetailsJSON);
        // A missing "price" gives "". Invalid JSON throws from the constructor.
        this.mPrice = fromData.optString("price");
    }

    public String getPrice() {
        return mPrice;
    }
}
