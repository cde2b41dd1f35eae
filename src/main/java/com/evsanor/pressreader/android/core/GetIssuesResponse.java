/*
 * Carries the result of an issue lookup: a key-value map of issue fields, the in-app purchase
 * products offered for the issue, the Service it came from, and an optional subscription plan id.
 * Store prices are merged into the products through setIapData, and the whole object can be passed
 * between Android components as a Parcelable.
 */
package com.evsanor.pressreader.android.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanor.pressreader.android.iap.IapProduct;
import com.evsanor.pressreader.android.iap.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GetIssuesResponse implements Parcelable {

    private HashMap<String, String> mResponseInfo;
    private List<IapProduct> mIapProducts;
    private Service mService;
    private String mSubscriptionPlanId;

    public GetIssuesResponse(HashMap<String, String> responseInfo, List<IapProduct> iapProducts, Service service) {
        mResponseInfo = responseInfo;
        mIapProducts = iapProducts;
        mService = service;
    }

    public GetIssuesResponse(HashMap<String, String> responseInfo, List<IapProduct> iapProducts, Service service, String subscriptionPlanId) {
        this(responseInfo, iapProducts, service);
        mSubscriptionPlanId = subscriptionPlanId;
    }

    public String getIssueTitle() {
        return mResponseInfo.get("issue-title");
    }

    public String getIssueCid() {
        return mResponseInfo.get("cid");
    }

    public String getIssueDate() {
        return mResponseInfo.get("date");
    }

    /**
     * Prefers the server's price-formatted text; otherwise it parses price and formats it with two
     * decimals in the default locale, so 3.5 becomes 3.50. If price is missing or not a number,
     * parseFloat throws and an empty string is returned.
     */
    public String getIssuePrice() {
        String price = "";
        try {
            price = mResponseInfo.get("price-formatted");
            if (price == null) {
                price = String.format("%.2f", Float.parseFloat(mResponseInfo.get("price")));
            }
        } catch (Exception e) {
            price = "";
        }

        return price;
    }

    public List<IapProduct> getIapProducts() {
        return mIapProducts;
    }

    public HashMap<String, String> getResponseInfo() {
        return mResponseInfo;
    }

    /**
     * SKUs come out in product-list order, so the array shrinks along with the list after
     * setIapData drops products.
     */
    public String[] getIapProductSkus() {
        String[] skus = new String[mIapProducts.size()];
        for (int i = 0; i < mIapProducts.size(); i++) {
            skus[i] = mIapProducts.get(i).getSku();
        }
        return skus;
    }

    /**
     * Filters the product list in place: each product whose SKU has details gets its price, and
     * any other product is removed. With products A and B and details only for A, only A remains.
     */
    public void setIapData(Map<String, SkuDetails> detailsMap) {
        Iterator<IapProduct> iter = mIapProducts.iterator();
        while (iter.hasNext()) {
            IapProduct product = iter.next();
            SkuDetails details = detailsMap.get(product.getSku());
            if (details != null) {
                product.setProductPrice(details.getPrice());
            } else {
                iter.remove();
            }
        }
    }

    public String getSubscriptionPlanId() {
        return mSubscriptionPlanId;
    }

    public void setSubscriptionPlanId(String mSubscriptionPlanId) {
        this.mSubscriptionPlanId = mSubscriptionPlanId;
    }

    public Service getService() {
        return mService;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match readFromParcel exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(mResponseInfo);
        dest.writeTypedList(mIapProducts);
        dest.writeParcelable(mService, flags);
        dest.writeString(mSubscriptionPlanId);
    }

    public static GetIssuesResponse readFromParcel(Parcel in) {
        HashMap<String, String> responseInfo = new HashMap<String, String>();
        List<IapProduct> iapProducts = new ArrayList<IapProduct>();

        in.readMap(responseInfo, HashMap.class.getClassLoader());
        in.readTypedList(iapProducts, IapProduct.CREATOR);
        // Java evaluates arguments left to right, so the Service is read before the plan id,
        // matching the write order.
        return new GetIssuesResponse(responseInfo, iapProducts, (Service) in.readParcelable(Service.class.getClassLoader()), in.readString());
    }

    public static final Parcelable.Creator<GetIssuesResponse> CREATOR = new Parcelable.Creator<GetIssuesResponse>() {
        @Override
        public GetIssuesResponse createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public GetIssuesResponse[] newArray(int size) {
            return new GetIssuesResponse[size];
        }
    };


}
