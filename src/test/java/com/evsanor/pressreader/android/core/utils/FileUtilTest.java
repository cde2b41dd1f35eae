/*
 * Checks FileUtil's zip handling on small zips written into a temporary folder by the zip helper.
 * One test unpacks a whole package into a target folder that does not exist yet and reads the
 * nested files back. The other lists the zip's root files, unpacks only one named entry, and
 * requires an empty listing for a file that is not a zip. read checks contents through
 * FileUtil.readStream.
 */
package com.evsanor.pressreader.android.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A downloaded resource package is unpacked with its folders, as ResourceUrlDownloader does. */
    @Test
    public void resourcePackageUnpacksWithItsFolders() throws Exception {
        // Only "dialogs_new/" has a folder entry; "css" has none, so unzip must create that folder
        // itself for main.css.
        File zip = zip("dialogs.zip", "dialogs_new/", null, "dialogs_new/platformAdapter.js", "adapter", "dialogs_new/css/main.css",
                "body{}", "index.html", "<html/>");
        // This folder is not created beforehand, so unzip must make it and its parent.
        File target = new File(folder.getRoot(), "resources/dialogs");

        FileUtil.unzip(zip, target, false);

        assertEquals("adapter", read(new File(target, "dialogs_new/platformAdapter.js")));
        assertEquals("body{}", read(new File(target, "dialogs_new/css/main.css")));
        assertEquals("<html/>", read(new File(target, "index.html")));
    }

    /**
     * The strings package: its root files are listed, and only the asked-for file is unpacked (as
     * MyResources and the restore of an issue's missing files do).
     */
    @Test
    public void onlyListedEntriesAreUnpacked() throws Exception {
        // Two entries sit at the root and one under "extra/", which has no folder entry of its
        // own.
        File zip = zip("strings.xml", "string.xml", "<resources/>", "string-fr.xml", "<resources>fr</resources>", "extra/string-de.xml",
                "de");

        Hashtable<String, File> roots = FileUtil.getZipRootFiles(zip.getAbsolutePath());
        // Two, because "extra/string-de.xml" is not a root file.
        assertEquals(2, roots.size());
        assertTrue(roots.containsKey("string.xml"));
        assertTrue(roots.containsKey("string-fr.xml"));

        File cache = folder.newFolder("strings");
        // Only the one name in the list is unpacked, so the cache folder must end up with just
        // that file.
        FileUtil.unzip(zip.getAbsolutePath(), cache.getAbsolutePath(), Collections.singletonList("string-fr.xml"));
        assertEquals(Arrays.asList("string-fr.xml"), Arrays.asList(cache.list()));
        assertEquals("<resources>fr</resources>", read(new File(cache, "string-fr.xml")));

        // newFile makes an empty file, which is no valid zip; the listing is expected to come back
        // empty rather than throw.
        assertTrue(FileUtil.getZipRootFiles(folder.newFile("broken.zip").getAbsolutePath()).isEmpty());
        assertFalse(new File(cache, "string.xml").exists());
    }

    /** Pairs of entry name and content; a null content makes a folder entry. */
    private File zip(String name, String... entries) throws IOException {
        // Created under the root directly, since the helper is called with names like
        // "strings.xml" that are not zips by extension.
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Steps by two over name/content pairs; an odd count would index past the end.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                // A null content writes no bytes; a name ending in "/" makes ZipEntry a directory
                // entry.
                if (entries[i + 1] != null) {
                    zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            }
        }
        return file;
    }

    private static String read(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            // The stream's content is compared as text via toString.
            return FileUtil.readStream(in).toString();
        }
    }
}
