/*
 * A runtime exception that carries a product list and a map of response codes from where it is
 * thrown to whoever catches it; both are kept as passed.
 */
package com.evsanor.pressreader.android.iap;

import java.util.HashMap;
import java.util.List;

public class IAPRequestedException extends RuntimeException {

    private List<IapProduct> mProductList;
    private HashMap<String, String> mResponseCodes;

    public IAPRequestedException(List<IapProduct> products, HashMap<String, String> responseCodes) {
        mProductList = products;
        mResponseCodes = responseCodes;
    }

    public List<IapProduct> getProductList() {
        return mProductList;
    }

    public HashMap<String, String> getResponseCodes() {
        return mResponseCodes;
    }
}
