/*
 * Checks that an entry's expiry time decides what get returns: 0 and a future time keep the entry,
 * while a time already passed yields null.
 */
package com.evsanor.pressreader.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Test
    public void expiredEntriesAreDroppedAndOthersKept() {
        Cache<String> cache = new Cache<>(4);
        cache.add("never", 0, "a");
        cache.add("later", System.currentTimeMillis() + 60000, "b");
        // Already one millisecond past when added, so no later lookup can find it.
        cache.add("past", System.currentTimeMillis() - 1, "c");

        assertEquals("a", cache.get("never"));
        assertEquals("b", cache.get("later"));
        assertNull(cache.get("past"));
    }
}
