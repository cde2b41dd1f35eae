/* Stand-in for the Gigya sign-in SDK (not served here): a string map of request and user fields. */
package com.gigya.socialize;

import java.util.HashMap;
import java.util.Map;

public class GSObject {
    private final Map<String, String> mValues = new HashMap<String, String>();

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    public String getString(String key) {
        return mValues.get(key);
    }
}
