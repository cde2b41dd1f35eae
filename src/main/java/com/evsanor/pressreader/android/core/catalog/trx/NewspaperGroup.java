/*
 * Plain data holder with a service id, a name, a minItems value and a list of cid strings.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import java.util.ArrayList;
import java.util.List;

public class NewspaperGroup {
    public long serviceId;
    public int minItems;
    public String name;
    public List<String> cids = new ArrayList<>();
}
