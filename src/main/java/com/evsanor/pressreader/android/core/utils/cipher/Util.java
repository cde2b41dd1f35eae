/*
 * Reads the second line of the archive's "manifest" entry, builds an RC4 key from two slices of
 * that line, and returns the line decrypted with that key. It returns null if the archive is null,
 * the entry is missing, or any step throws.
 */
package com.evsanor.pressreader.android.core.utils.cipher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Util {

    public static byte[] retrievePassword(ZipFile zip) {
        byte[] result = null;
        if (zip == null)
            return result;
        ZipEntry entry = zip.getEntry("manifest");
        if (entry == null)
            return result;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    zip.getInputStream(entry)));

            String source = null;
            // The first line is skipped. If the entry has only one line, readLine returns null,
            // substring then throws, and the result stays null.
            reader.readLine();
            source = reader.readLine();
            // The key is characters 3–4 followed by characters 12–17, so a line shorter than 18
            // characters throws here.
            String key = source.substring(3, 5) + source.substring(12, 18);
            RC4 rc4 = new RC4(key.getBytes());
            int length = source.length();
            result = new byte[length];
            rc4.decrypt(source.getBytes(), 0, result, 0, length);
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException error) {
                }
            }
        }

        return result;
    }
}
