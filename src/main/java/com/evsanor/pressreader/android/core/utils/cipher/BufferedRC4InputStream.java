package com.evsanor.pressreader.android.core.utils.cipher;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered stream that returns the RC4-decrypted bytes of an encrypted entry. Decryption happens
 * below the buffer, so every byte of the source passes the cipher exactly once, in order, and
 * mark/reset of the buffer stay valid.
 */
public class BufferedRC4InputStream extends BufferedInputStream {

    public BufferedRC4InputStream(InputStream in, int size, byte[] key) {
        // Each stream gets a new RC4 from the key, so decryption starts at the start of the key
        // stream. The source must be at the first encrypted byte.
        super(new RC4InputStream(in, new RC4(key)), size);
    }

    private static class RC4InputStream extends FilterInputStream {

        private final RC4 mCipher;
        private final byte[] mSingle = new byte[1];

        RC4InputStream(InputStream in, RC4 cipher) {
            super(in);
            mCipher = cipher;
        }

        @Override
        public int read() throws IOException {
            int read = read(mSingle, 0, 1);
            // Masking with 0xff keeps a byte of 0xFF from reading as -1.
            return read <= 0 ? -1 : (mSingle[0] & 0xff);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = in.read(b, off, len);
            if (read > 0) {
                // Decrypts in place, and only the bytes actually read, so the key stream advances
                // by exactly what is returned.
                mCipher.decrypt(b, off, b, off, read);
            }
            return read;
        }

        /**
         * Skipped bytes are read and decrypted so the key stream stays in step with the source.
         */
        @Override
        public long skip(long n) throws IOException {
            // At most 4096 bytes are read and decrypted per step.
            byte[] buffer = new byte[(int) Math.min(n, 4096)];
            long skipped = 0;
            while (skipped < n) {
                int read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
                if (read <= 0) {
                    break;
                }
                skipped += read;
            }
            return skipped;
        }

        @Override
        public boolean markSupported() {
            // A reset of the source would replay bytes the cipher has already consumed. The outer
            // BufferedInputStream keeps its own mark instead.
            return false;
        }
    }
}
