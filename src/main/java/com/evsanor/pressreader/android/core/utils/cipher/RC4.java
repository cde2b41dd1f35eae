package com.evsanor.pressreader.android.core.utils.cipher;

/**
 * RC4 stream cipher. The key stream continues from call to call, so consecutive decrypt calls
 * must cover the data in order. Encryption and decryption are the same operation.
 */
public class RC4 {

    /**
     * Holds a permutation of 0..255. Java bytes are signed, so every index is masked with 0xff.
     */
    private final byte[] mState = new byte[256];
    private int mX;
    private int mY;

    public RC4(byte[] key) {
        for (int i = 0; i < 256; i++) {
            mState[i] = (byte) i;
        }

        // key-scheduling: the key is repeated over the 256 state bytes
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The key must not be empty, or the modulo throws ArithmeticException. Only the first
            // 256 key bytes have any effect.
            j = (j + (mState[i] & 0xff) + (key[i % key.length] & 0xff)) & 0xff;
            byte tmp = mState[i];
            mState[i] = mState[j];
            mState[j] = tmp;
        }
    }

    /**
     * XORs length bytes of in (from inOffset) with the key stream into out (from outOffset). in
     * and out may be the same array.
     */
    public void decrypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
        // The positions are copied back at the end, so the next call continues the key stream.
        int x = mX;
        int y = mY;
        for (int i = 0; i < length; i++) {
            x = (x + 1) & 0xff;
            y = (y + (mState[x] & 0xff)) & 0xff;
            byte tmp = mState[x];
            mState[x] = mState[y];
            mState[y] = tmp;
            int k = mState[((mState[x] & 0xff) + (mState[y] & 0xff)) & 0xff];
            // Each byte is read before the same index is written, so in-place use with equal
            // offsets works.
            out[outOffset + i] = (byte) (in[inOffset + i] ^ k);
        }
        mX = x;
        mY = y;
    }
}
