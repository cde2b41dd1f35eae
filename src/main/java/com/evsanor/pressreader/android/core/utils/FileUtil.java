package com.evsanor.pressreader.android.core.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * File, stream and zip helpers.
 */
public class FileUtil {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Human-readable size with one decimal above bytes, e.g. 512 B, 1.5 KB, 23.4 MB, 2.0 GB.
     */
    public static String formatBytes(long bytes) {
        // Values below 1024 are shown whole, without a decimal, and negative values land here too.
        if (bytes < 1024) {
            return bytes + " B";
        }
        final String[] units = {"KB", "MB", "GB", "TB"};
        // Example: 1536 bytes gives 1536 / 1024 = 1.5, shown as "1.5 KB".
        double size = bytes / 1024.0;
        int unit = 0;
        // Division stops at TB, so larger sizes stay in TB (2048 TB prints "2048.0 TB"). Exactly
        // 1048576 bytes moves on to "1.0 MB" rather than "1024.0 KB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device locale is.
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * Reads the whole stream as UTF-8 text, line breaks kept. The stream is not closed.
     */
    public static StringBuilder readStream(InputStream inputStream) throws IOException {
        final StringBuilder builder = new StringBuilder();
        // The reader is never closed, because closing it would close the caller's stream.
        // Malformed UTF-8 is replaced rather than thrown.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        final char[] buffer = new char[BUFFER_SIZE];
        int read;
        // Reads characters, not lines, so line breaks come through unchanged.
        while ((read = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, read);
        }
        return builder;
    }

    /**
     * Closes quietly; null is allowed.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // A failed close is only printed, and the caller never sees an exception.
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the rest of the stream into the zip as one entry. The stream is not closed.
     */
    public static void addStream(ZipOutputStream zipStream, String entryName, InputStream inputStream) throws IOException {
        zipStream.putNextEntry(new ZipEntry(entryName));
        copyStream(inputStream, zipStream);
        // The entry must be closed before the next putNextEntry, so that its size and CRC are
        // written.
        zipStream.closeEntry();
    }

    /**
     * CRC32 of the UTF-8 bytes of the text, as a hex string.
     */
    public static String computeCRC32(String text) {
        final CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        // No leading zeros are added, so the length varies (for example "1a2b", not "00001a2b").
        // Letters are lowercase.
        return Long.toHexString(crc.getValue());
    }

    /**
     * Writes the rest of the stream into the file at path, replacing it. The stream is not closed.
     */
    public static void streamToFile(InputStream inputStream, String path) throws IOException {
        // FileOutputStream truncates an existing file. A missing parent directory makes it throw
        // FileNotFoundException.
        final OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(path), BUFFER_SIZE);
        try {
            copyStream(inputStream, outputStream);
        } finally {
            // Closing flushes the buffer. An IOException raised by this close is only printed, not
            // thrown.
            closeStream(outputStream);
        }
    }

    /**
     * Copies source over destination. With preserveFileDate the copy keeps the source's
     * modification time, so age-based clean-up treats it like the original.
     */
    public static void copyFile(File source, File destination, boolean preserveFileDate) throws IOException {
        final InputStream inputStream = new FileInputStream(source);
        try {
            streamToFile(inputStream, destination.getAbsolutePath());
        } finally {
            // The source is closed even when the copy throws.
            closeStream(inputStream);
        }
        // Set only after the copy, since writing the file updates its modification time. The
        // result of setLastModified is not checked.
        if (preserveFileDate) {
            destination.setLastModified(source.lastModified());
        }
    }

    /**
     * Deletes the directory with everything in it; a plain file is just deleted.
     */
    public static void deleteDirectory(File directory) {
        if (!directory.exists()) {
            return;
        }
        // listFiles gives null for a plain file or an unreadable directory. Then only the path
        // itself is deleted.
        final File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recursion depth equals the nesting depth of the tree.
                    deleteDirectory(file);
                } else {
                    deleteFile(file);
                }
            }
        }
        deleteFile(directory);
    }

    public static void deleteFile(File file) {
        // The result is ignored. A directory that still has content stays.
        file.delete();
    }

    /**
     * Extracts only the entries whose file names are listed, each into destinationDir under its
     * file name.
     */
    public static void unzip(String zipPath, String destinationDir, List<String> names) throws IOException {
        final ZipFile zipFile = new ZipFile(zipPath);
        try {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the last path segment is matched, case-sensitively. "a/x.jpg" and "b/x.jpg"
                // both go to destinationDir/x.jpg, and the later entry in archive order wins.
                final String name = new File(entry.getName()).getName();
                if (names.contains(name)) {
                    // The entry's folders are dropped and the file is written under its base name
                    // only.
                    extractEntry(zipFile, entry, new File(destinationDir, name));
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Extracts the whole archive into destinationDir. Entry folders are kept unless flatten is
     * set, in which case every file lands directly in destinationDir.
     */
    public static void unzip(File zip, File destinationDir, boolean flatten) throws IOException {
        final ZipFile zipFile = new ZipFile(zip);
        try {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                // When flattened, files with the same base name overwrite each other in archive
                // order.
                final File target = flatten ? new File(destinationDir, new File(entry.getName()).getName())
                        : new File(destinationDir, entry.getName());
                if (!flatten) {
                    // Both paths are canonical, so "..", "." and symlinks are resolved before the
                    // comparison.
                    final String destinationPath = destinationDir.getCanonicalPath();
                    final String targetPath = target.getCanonicalPath();
                    // The separator is appended so that "/data/out2" does not count as inside
                    // "/data/out". Files extracted before the rejected entry remain on disk.
                    if (!targetPath.equals(destinationPath) && !targetPath.startsWith(destinationPath + File.separator)) {
                        throw new IOException("Zip entry outside destination: " + entry.getName());
                    }
                }
                // Directory entries are skipped when flattening. When not flattening, extractEntry
                // creates missing parent folders anyway.
                if (entry.isDirectory()) {
                    if (!flatten) {
                        target.mkdirs();
                    }
                } else {
                    extractEntry(zipFile, entry, target);
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Files at the root of the archive (entries without a folder), keyed by entry name. An archive
     * that cannot be read gives an empty table.
     */
    public static Hashtable<String, File> getZipRootFiles(String zipPath) {
        final Hashtable<String, File> result = new Hashtable<String, File>();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                // Zip entry names always use '/' as the separator, so a name without '/' lies at
                // the root.
                if (!entry.isDirectory() && entry.getName().indexOf('/') < 0) {
                    // The File holds only the entry name as a relative path. Nothing is extracted.
                    result.put(entry.getName(), new File(entry.getName()));
                }
            }
        } catch (IOException e) {
            // A failure partway through returns the entries found so far.
            e.printStackTrace();
        } finally {
            closeStream(zipFile);
        }
        return result;
    }

    /**
     * Replaces the file's content with the text. Failures are only logged.
     */
    public static void writeToFile(String text, File file) {
        FileWriter writer = null;
        try {
            // FileWriter uses the platform default charset, which is UTF-8 on Android. It
            // truncates an existing file.
            writer = new FileWriter(file);
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeStream(writer);
        }
    }

    private static void extractEntry(ZipFile zipFile, ZipEntry entry, File target) throws IOException {
        final File parent = target.getParentFile();
        if (parent != null) {
            // The result of mkdirs is not checked. If the folders can't be created, opening the
            // file then throws.
            parent.mkdirs();
        }
        final InputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry), BUFFER_SIZE);
        try {
            streamToFile(inputStream, target.getAbsolutePath());
        } finally {
            closeStream(inputStream);
        }
    }

    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // read returns 0 only for a zero-length buffer, so the loop ends on -1 at end of stream.
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }
}
