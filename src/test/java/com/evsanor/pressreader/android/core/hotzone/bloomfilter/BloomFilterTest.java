package com.evsanor.pressreader.android.core.hotzone.bloomfilter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.InvalidObjectException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The hotspot Bloom filter arrives as hex text in the server's filter dump layout. The expected
 * data and bit positions below were produced by an independent implementation of that layout.
 */
public class BloomFilterTest {

    /** 7 slices of 137 bits (MD5, 2-byte chunks) holding the MAC numbers 266, 1108152157446 and 283686952306183. */
    private static final String SMALL_FILTER_HEX = "7b14ae47e17a843f0700000000000000890000000000000064000000000000000300000000000000"
            + "000000040000000040000000000000000400000000002002000000000040000000000000400000000000000010000000008000"
            + "400000000000000001000000020000000010000000000000000800000000000000000400000000000000000008001000000001"
            + "000000000000000220008000000000000000";

    @Test
    public void loadedFilterHoldsItsKeysAndNoOthers() throws Exception {
        // the path of HotzoneController: the "bf" text, unhexlified, then loaded
        BloomFilter filter = BloomFilter.load(BinAscii.unhexlify(SMALL_FILTER_HEX));
        assertTrue(filter.contains("266"));
        assertTrue(filter.contains("1108152157446"));
        assertTrue(filter.contains("283686952306183"));
        assertFalse(filter.contains("267"));
        assertFalse(filter.contains("0"));
        assertFalse(filter.contains("42"));
        // the hex text may come in upper case
        assertTrue(BloomFilter.load(BinAscii.unhexlify(SMALL_FILTER_HEX.toUpperCase())).contains("266"));

        // 7 slices of 40000 bits: SHA-256 and 4-byte chunks; 280000 bits stored with a full extra byte
        byte[] data = dump(7, 40000, 35001);
        setBits(data, 40000, 8461, 37014, 19640, 13795, 22408, 21129, 36458); // "266"
        setBits(data, 40000, 20581, 788, 15228, 15303, 14314, 21912, 7305); // "1108152157446"
        filter = BloomFilter.load(data);
        assertTrue(filter.contains("266"));
        assertTrue(filter.contains("1108152157446"));
        assertFalse(filter.contains("267"));
        assertFalse(filter.contains("0"));

        // a new filter holds nothing
        assertFalse(new BloomFilter(100, 0.01).contains("266"));
    }

    @Test
    public void malformedDataIsRejected() throws Exception {
        for (String hex : new String[] {"abc", "0g", "zz"}) {
            try {
                BinAscii.unhexlify(hex);
                fail("unhexlify accepted " + hex);
            } catch (IllegalArgumentException expected) {
            }
        }

        byte[] good = BinAscii.unhexlify(SMALL_FILTER_HEX);
        byte[] extraByte = Arrays.copyOf(good, good.length + 1);
        byte[] noSlices = good.clone();
        Arrays.fill(noSlices, 8, 16, (byte) 0);
        for (byte[] data : new byte[][] {null, Arrays.copyOf(good, 39), Arrays.copyOf(good, good.length - 1), extraByte,
                noSlices, dump(7, 40000, 35002), dump(7, 40000, 34999)}) {
            try {
                BloomFilter.load(data);
                fail("load accepted " + (data == null ? "null" : data.length + " bytes"));
            } catch (InvalidObjectException expected) {
            }
        }
        // the exact size is accepted too
        BloomFilter.load(dump(7, 40000, 35000));
    }

    /** Header (error rate, slices, bits per slice, capacity, count) and an empty bit array of arrayBytes. */
    private static byte[] dump(long slices, long bitsPerSlice, int arrayBytes) {
        ByteBuffer buffer = ByteBuffer.allocate(40 + arrayBytes).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putDouble(0.01).putLong(slices).putLong(bitsPerSlice).putLong(100).putLong(2);
        return buffer.array();
    }

    /** Sets one bit per slice, at the given index inside each slice. */
    private static void setBits(byte[] data, long bitsPerSlice, long... indexes) {
        for (int slice = 0; slice < indexes.length; slice++) {
            long bit = slice * bitsPerSlice + indexes[slice];
            data[40 + (int) (bit >>> 3)] |= 1 << (bit & 7);
        }
    }
}
