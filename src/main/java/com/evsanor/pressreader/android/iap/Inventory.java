/*
 * Collects purchase records, each given as a JSON string, keyed by product id. InventoryItem reads
 * every field with opt lookups, so a missing key becomes an empty string or 0 rather than an
 * error. Only JSON that cannot be parsed makes processPurchaseItem throw, and then nothing is
 * stored.
 */
package com.evsanor.pressreader.android.iap;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Inventory {
    private HashMap<String, InventoryItem> mInventoryItems;

    public Inventory() {
        mInventoryItems = new HashMap<>();
    }

    public void processPurchaseItem(String purchaseItemJSON) throws JSONException {
        InventoryItem mInventoryItem = new InventoryItem(purchaseItemJSON);
        // A later record with the same product id replaces the earlier one. Records without
        // "productId" all share the empty-string key.
        mInventoryItems.put(mInventoryItem.getProductId(), mInventoryItem);
    }

    public Collection<InventoryItem> getItems() {
        // values() is a live view of the map, so items added later by processPurchaseItem appear
        // in a collection already returned.
        return mInventoryItems.values();
    }

    public InventoryItem getItem(String sku) {
        // Null when no record with this product id has been processed.
        return mInventoryItems.get(sku);
    }

    public static class InventoryItem {
        private String mPackageName;
        private String mOrderId;
        private String mProductId;
        private String mDeveloperPayload;
        private int mPurchaseTime;
        private int mPurchaseState;
        private String mPurchaseToken;

        public InventoryItem(String data) throws JSONException {
            JSONObject fromData = new JSONObject(data);
            this.mPackageName = fromData.optString("packageName");
            this.mOrderId = fromData.optString("orderId");
            this.mProductId = fromData.optString("productId");
            this.mDeveloperPayload = fromData.optString("developerPayload");
            this.mPurchaseTime = fromData.optInt("purchaseTime");
            this.mPurchaseState = fromData.optInt("purchaseState");
            this.mPurchaseToken = fromData.optString("purchaseToken");
        }

        public String getPackageName() {
            return mPackageName;
        }

        public String getOrderId() {
            return mOrderId;
        }

        public String getProductId() {
            return mProductId;
        }

        public String getDeveloperPayload() {
            return mDeveloperPayload;
        }

        public int getPurchaseTime() {
            return mPurchaseTime;
        }

        public int getPurchaseState() {
            return mPurchaseState;
        }

        public String getPurchaseToken() {
            return mPurchaseToken;
        }
    }
}
