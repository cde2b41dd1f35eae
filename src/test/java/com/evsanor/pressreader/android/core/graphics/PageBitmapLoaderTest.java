/*
 * Builds a page zip in a temporary folder and loads page 1 from it through
 * PageBitmapLoader.loadPurgeableBitmaps, comparing every pixel of the two bitmaps it returns. The
 * zip holds a 3x2 background p1.png and a foreground p1_fg.png, and when encrypted also a manifest
 * entry with the PNG bytes RC4-encrypted. pageZip writes the entries, png renders a pixel array to
 * PNG bytes and optionally encrypts them, and assertPixels checks size and pixel order. Native
 * graphics mode makes Robolectric really encode and decode the PNG pixels.
 */
package com.evsanor.pressreader.android.core.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evsanor.pressreader.android.core.utils.cipher.RC4;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageBitmapLoaderTest {

    /** The manifest's second line and the password the app derives from it (worked out independently). */
    private static final String MANIFEST = "header line\nissue-0042:pages-2026-03-15:v3\n";
    /**
     * Hex text, two digits per key byte; png turns it into the byte key.
     */
    private static final String PASSWORD = "bdf5bf06d0e48b6ab63c8bfbd8bd54c67c4deb9268c5d7cf3149a5626758";

    /**
     * Six colours for a 3x2 bitmap in row order: index i lands at x = i % 3, y = i / 3, so index 4
     * is (1, 1). The two arrays differ, so a loader that swapped background and foreground would
     * fail.
     */
    private static final int[] BACKGROUND = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.RED};
    private static final int[] FOREGROUND = {Color.BLACK, Color.WHITE, Color.BLUE, Color.BLUE, Color.GREEN, Color.RED};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A page zip as the downloader stores it, with the page background and foreground RC4-encrypted
     * under the manifest's password, is decoded to the original pixels; without a manifest the
     * same page is read as plain images.
     */
    @Test
    public void encryptedAndPlainPagesDecodeToTheirPixels() throws Exception {
        File encrypted = pageZip("enc.zip", true);
        // Index 0 must hold the background and index 1 the foreground; page number 1 matches the
        // p1 entry names.
        Bitmap[] pages = PageBitmapLoader.loadPurgeableBitmaps(encrypted, 1, false);
        assertPixels(BACKGROUND, pages[0]);
        assertPixels(FOREGROUND, pages[1]);

        File plain = pageZip("plain.zip", false);
        pages = PageBitmapLoader.loadPurgeableBitmaps(plain, 1, false);
        assertPixels(BACKGROUND, pages[0]);
        assertPixels(FOREGROUND, pages[1]);

        // a page the zip doesn't hold
        assertNull(PageBitmapLoader.loadPurgeableBitmaps(encrypted, 2, false));
    }

    /**
     * The manifest entry is written only for the encrypted zip, and it is written first. Without
     * it the test expects the same entries to be read as plain images.
     */
    private File pageZip(String name, boolean encrypt) throws Exception {
        File file = folder.newFile(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            if (encrypt) {
                zip.putNextEntry(new ZipEntry("manifest"));
                zip.write(MANIFEST.getBytes(StandardCharsets.US_ASCII));
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("p1.png"));
            zip.write(png(BACKGROUND, encrypt));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("p1_fg.png"));
            zip.write(png(FOREGROUND, encrypt));
            zip.closeEntry();
        }
        return file;
    }

    private static byte[] png(int[] pixels, boolean encrypt) {
        // Width 3 times height 2 needs exactly the six colours of each array.
        Bitmap bitmap = Bitmap.createBitmap(pixels, 3, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded pixels must match the source colours exactly; the
        // quality value has no effect on PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] data = out.toByteArray();
        if (encrypt) {
            // The key is half as long as the hex text; each digit pair is parsed in base 16 and
            // cast, so "ff" gives 255, stored as (byte) -1.
            byte[] password = new byte[PASSWORD.length() / 2];
            for (int i = 0; i < password.length; i++) {
                password[i] = (byte) Integer.parseInt(PASSWORD.substring(2 * i, 2 * i + 2), 16);
            }
            // RC4 XORs a keystream, so the decrypt call also encrypts; it works in place over
            // data.
            new RC4(password).decrypt(data, 0, data, 0, data.length);
        }
        return data;
    }

    /**
     * Compares as hex strings so a failure shows readable ARGB values, labelled with the pixel
     * index.
     */
    private static void assertPixels(int[] expected, Bitmap bitmap) {
        assertNotNull(bitmap);
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("pixel " + i, Integer.toHexString(expected[i]), Integer.toHexString(bitmap.getPixel(i % 3, i / 3)));
        }
    }
}
