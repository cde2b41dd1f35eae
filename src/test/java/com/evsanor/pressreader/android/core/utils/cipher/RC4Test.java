/*
 * Checks the RC4 cipher, Util.retrievePassword and BufferedRC4InputStream. Published vectors test
 * the cipher, and a split call on one instance tests that its keystream carries on. Two zips, one
 * with a manifest and one without, test password retrieval. An entry read through the buffered
 * stream in a mixed pattern of read sizes must equal a one-shot decryption. hex and crypt are
 * shared helpers.
 */
package com.evsanor.pressreader.android.core.utils.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class RC4Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Two hex digits per byte; a trailing odd digit is dropped by the integer division. "ff"
     * parses to 255, cast to -1.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * A new RC4 per call starts the keystream from its beginning, so each vector is checked alone.
     */
    private static byte[] crypt(String key, byte[] data) {
        byte[] out = new byte[data.length];
        new RC4(key.getBytes(StandardCharsets.US_ASCII)).decrypt(data, 0, out, 0, data.length);
        return out;
    }

    /** Published RC4 test vectors; the key stream must also continue across calls and work in place. */
    @Test
    public void knownVectorsAndContinuedKeyStream() {
        // Calling decrypt on plaintext yields the ciphertext, because RC4 only XORs a keystream.
        assertArrayEquals(hex("bbf316e8d940af0ad3"), crypt("Key", "Plaintext".getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(hex("1021bf0420"), crypt("Wiki", "pedia".getBytes(StandardCharsets.US_ASCII)));

        byte[] data = "Attack at dawn".getBytes(StandardCharsets.US_ASCII);
        RC4 rc4 = new RC4("Secret".getBytes(StandardCharsets.US_ASCII));
        // One instance over 5 and then 9 bytes: the second call must carry on from keystream
        // position 5, so the 14 bytes match the one-call vector.
        rc4.decrypt(data, 0, data, 0, 5);
        rc4.decrypt(data, 5, data, 5, data.length - 5);
        assertArrayEquals(hex("45a01f645fc35b383552544b9bf5"), data);
    }

    /**
     * The page zip's password comes from the second manifest line (expected value worked out
     * independently of the app); a zip without manifest has none, so the loader reads it plainly.
     */
    @Test
    public void passwordIsTakenFromTheManifest() throws Exception {
        File encrypted = folder.newFile("pages.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(encrypted))) {
            zip.putNextEntry(new ZipEntry("manifest"));
            // Two lines; the expected password is tied to the second line.
            zip.write("header line\nissue-0042:pages-2026-03-15:v3\n".getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
        }
        File plain = folder.newFile("plain.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(plain))) {
            zip.putNextEntry(new ZipEntry("p1.png"));
            // A one-byte page entry and no manifest: retrievePassword must return null rather than
            // throw.
            zip.write(1);
            zip.closeEntry();
        }

        try (ZipFile zip = new ZipFile(encrypted)) {
            assertArrayEquals(hex("bdf5bf06d0e48b6ab63c8bfbd8bd54c67c4deb9268c5d7cf3149a5626758"), Util.retrievePassword(zip));
        }
        try (ZipFile zip = new ZipFile(plain)) {
            assertNull(Util.retrievePassword(zip));
        }
    }

    /**
     * An encrypted entry read through the buffered stream in uneven pieces (single bytes, small and
     * large reads, across buffer refills) gives the same bytes as decrypting it in one go.
     */
    @Test
    public void streamReadInPiecesEqualsOneShotDecryption() throws Exception {
        byte[] key = "page-key".getBytes(StandardCharsets.US_ASCII);
        byte[] plain = new byte[10000];
        for (int i = 0; i < plain.length; i++) {
            // i * 31 + i / 7 cast to a byte, e.g. i = 10 gives 310 + 1 = 311, stored as 55. This
            // gives varied content, so shifted or repeated bytes would fail the comparison.
            plain[i] = (byte) (i * 31 + i / 7);
        }
        byte[] encrypted = new byte[plain.length];
        new RC4(key).decrypt(plain, 0, encrypted, 0, plain.length);

        // The same key both encrypts above and decrypts here, with a keystream starting from the
        // beginning on each side.
        BufferedRC4InputStream in = new BufferedRC4InputStream(new ByteArrayInputStream(encrypted), 13, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every fourth step reads a single byte; the others take sizes[step % 6]. Steps 0 to 5
        // thus read 1 byte, then 5, 13, 64, 1 and 700 bytes. Reads of 64 and 700 are larger than
        // 13, which is passed to the stream.
        int[] sizes = {1, 5, 13, 64, 2, 700};
        int step = 0;
        while (true) {
            int read;
            if (step % 4 == 0) {
                int b = in.read();
                if (b < 0) {
                    break;
                }
                out.write(b);
            } else {
                byte[] buffer = new byte[sizes[step % sizes.length]];
                read = in.read(buffer, 0, buffer.length);
                // -1 marks the end of the stream and ends the loop; it is never written to the
                // output.
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            step++;
        }
        in.close();

        // The length is checked first so a short or overlong read fails with a clear count before
        // the content comparison.
        assertEquals(plain.length, out.size());
        assertArrayEquals(plain, out.toByteArray());
    }
}
