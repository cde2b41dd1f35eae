/*
 * Manages on-disk storage for library items in three flows. cleanFiles empties the temp cache,
 * prunes issue caches and orphaned issue directories against the library catalog, and deletes
 * week-old store thumbnails. moveFiles first migrates the old external storage root into the new
 * one through copyDirectory, then asks each item to update its own directory, reporting progress
 * through ProgressListener. moveToSelectedDirectory runs on the thread pool, moving each item's
 * files under a chosen base directory and saving the item, and the static task field lets a new
 * request cancel the one still running.
 */
package com.evsanor.pressreader.android.core.utils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.ThreadPool;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FilesCleaner {

    /**
     * Last task started by moveToSelectedDirectory, kept so the next call can cancel it before
     * scheduling another.
     */
    private static ThreadPool.TagedRunnable sMoveToSelectedDirectoryRunnable;
    
    /**
     * Free space, 100 MiB (104,857,600 bytes), that must remain on the destination after an item's
     * files are moved; a move that would leave less aborts the whole task.
     */
    public static final long MIN_STORAGE_SIZE_BYTES = 100 * 1024 * 1024;
    
    
    private FilesCleaner() {}
    public interface ProgressListener {
        /**
         * Called with a 1-based position and the total for the current step, e.g. (1, 3), (2, 3),
         * (3, 3) for three entries; moveFiles and copyDirectory both report through it, so the
         * total can change between calls.
         */
        public void progress(int current, int total);
    }
    
    /**
     * The old external root is migrated before any item is updated. Items are numbered from 1, so
     * for four items updateDirectory receives current 1 to 4 with total 4; a null or empty list
     * performs only the migration.
     */
    public static void moveFiles(List<MyLibraryItem> itemsToMove, ProgressListener progress) {
        moveOldExternalDirectory(progress);
                
        if (itemsToMove != null && !itemsToMove.isEmpty()) {

            int current = 1;
            for (MyLibraryItem i : itemsToMove) {
                i.updateDirectory(progress, current++, itemsToMove.size());
            }
        }
    }
    
    /**
     * Runs three independent sweeps in order: the temp cache is removed wholesale, issue caches
     * and orphan directories are pruned against the catalog, and store thumbnails older than seven
     * days are deleted.
     */
    public static void cleanFiles() {
        cleanTempFolder();
        cleanIssueOrphansFiles();
        cleanStoreThumbnails();
    }

    private static void cleanStoreThumbnails() {
        Calendar olderThan = Calendar.getInstance();
        // Cutoff is now minus seven days, e.g. a file last modified eight days ago is deleted and
        // one modified six days ago stays.
        olderThan.add(Calendar.DAY_OF_MONTH, -7);
        cleanDirectoryTimeStamp(DataStorageHelper.getCacheDir("store_thumbnail"), olderThan.getTimeInMillis());
    }
    
    private static void cleanTempFolder() {
        // clean temp folder
        FileUtil.deleteDirectory(DataStorageHelper.getCacheDir("temp"));
    }
    
    /**
     * Recursively deletes regular files whose lastModified is earlier than time, in epoch
     * milliseconds. Directories are descended into but never removed, even when left empty; a
     * missing base directory or a null listing does nothing.
     */
    public static void cleanDirectoryTimeStamp(File baseDir, final long time) {
        if (baseDir.exists()) {
            File[] files = baseDir.listFiles();
            if (files != null && files.length != 0) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        cleanDirectoryTimeStamp(f, time);
                    }
                    else if (f.lastModified()<time) {
                        FileUtil.deleteFile(f);
                    }
                }
            }
        }
    }

    private static void cleanIssueOrphansFiles() {
        // Nothing is cleaned, not even orphan directories, when the catalog returns null or no
        // items, because the orphan test compares against the items' data directories.
        List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();
        
        if (items != null && !items.isEmpty()) {
            // clean cached files of issues downloaded more than a week ago
            
            final List<File> ignoreFiles = new ArrayList<File>();
            
           
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -7);
            Date todayMinuseWeek = cal.getTime();
            
            // Each item's data directory is recorded for the orphan scan below whatever its age.
            // For an item downloaded ten days ago, everything in its root cache directory except a
            // subdirectory named thumbnail is deleted; items with a null download date or one
            // within the last week are left alone.
            for (MyLibraryItem i : items) {
                ignoreFiles.add(i.getDataDir(false));
                
                if (i.getDownloadDate() != null && i.getDownloadDate().before(todayMinuseWeek)) {
                    File dir = i.getRootCacheDir();
                    
                    File[] oldFiles = dir.listFiles(new FileFilter() {
                        
                        @Override
                        public boolean accept(File pathname) {
                            // Accepts every file and every directory except one named thumbnail,
                            // so the cached thumbnail survives the sweep.
                            return pathname.isFile() || !pathname.getName().equals("thumbnail");                            
                        }
                    });
                    if (oldFiles != null) {
                        for (File ofile : oldFiles) {
                            FileUtil.deleteDirectory(ofile);
                        }
                    }
                }
            }
            
            // Both the internal data directory and the user-selected directory are scanned; a null
            // selected directory is skipped by the check below.
            File[] paths = new File[] {
                DataStorageHelper.getDataDir(true),
                GApp.sInstance.getUserSettings().getSelectedDir()
            };
                        
            for (File f : paths) {
                if (f!=null && f.exists()) {
                    final Calendar curCal = Calendar.getInstance();
                    final int year = curCal.get(Calendar.YEAR);
                    // Candidate year strings, starting five years before the current year; a
                    // directory name matches if it contains any of them.
                    final List<String> years = new ArrayList<String>();
                    for (int i=-5; i<year+5; ++i) {
                        years.add(String.valueOf(year+i));
                    }
                    
                    // remove long-named directories whose names contain a year
                    if (f.exists()) {

                        File[] dirs = f.listFiles(new FileFilter() {
                            
                            @Override
                            public boolean accept(File pathname) {
                                // Only directories directly under the base path with names over 20
                                // characters are considered; shorter names and plain files are
                                // kept.
                                if (pathname.getName().length()>20 && pathname.isDirectory()) {
                                    for (String year : years) {
                                        if (pathname.getName().contains(year)) {
                                            return true;
                                        }
                                    }
                                }
                                return false;
                            }
                        });
                        
                        for (File dir : dirs) {

                            FileUtil.deleteDirectory(dir);                            
                        }
                    }

                    // remove issue directories that don't belong to library items
                    f = new File(f, "issues");
                    if (f.exists()) {
                        File[] dirs = f.listFiles(new FileFilter() {
                            
                            @Override
                            public boolean accept(File pathname) {
                                // A directory under issues is deleted when its name is longer than
                                // 20 characters and its absolute path matches no item's data
                                // directory, compared ignoring case.
                                if (pathname.getName().length()>20 && pathname.isDirectory()) {
                                    for (File i : ignoreFiles) {
                                        if (i.getAbsolutePath().equalsIgnoreCase(pathname.getAbsolutePath())) {
                                            return false;
                                        }
                                    }
                                    return true;
                                }
                                
                                return false;
                            }
                        });
                        
                        for (File dir : dirs) {
                            FileUtil.deleteDirectory(dir);
                        }
                    }
                }
            }
        }
    }
        
    /**
     * Migration runs only when both the old and new external roots resolve and their absolute
     * paths differ ignoring case; copyDirectory is then called with delete and ignoreExisted both
     * true.
     */
    private static void moveOldExternalDirectory(FilesCleaner.ProgressListener progress) {
        File oldPressReaderDirectory = DataStorageHelper.getStorageDir(true, true);
        File newPressReaderDirectory = DataStorageHelper.getStorageDir(true, false);
        if (oldPressReaderDirectory != null && newPressReaderDirectory != null && !oldPressReaderDirectory.getAbsolutePath().equalsIgnoreCase(newPressReaderDirectory.getAbsolutePath())) {
            
            // move old storage content, keeping files that already exist at the destination
            FilesCleaner.copyDirectory(oldPressReaderDirectory, newPressReaderDirectory, true, true, progress);
        }
    }    
    
    public static void copyDirectory(File sourceDir, File destinationDir, boolean delete, boolean ignoreExisted, ProgressListener progress) {
        copyDirectoryInternal(sourceDir, destinationDir, delete, ignoreExisted, progress);
    }
    
    /**
     * Copies sourceDir into destinationDir recursively, optionally deleting sources as it goes.
     * Progress is reported per entry of the directory being processed, so a nested directory
     * restarts the count at 1 with its own total.
     */
    private static void copyDirectoryInternal(File sourceDir, File destinationDir, boolean delete, boolean ignoreExisted, ProgressListener progress) {
        if (sourceDir.exists()) {
            
            // The destination is created before the same-path check, so it exists even when the
            // call returns early.
            destinationDir.mkdirs();
                        
            // Copying a directory onto itself would delete the source after the copy, so identical
            // paths, ignoring case, stop here.
            if (sourceDir.getAbsolutePath().equalsIgnoreCase(destinationDir.getAbsolutePath())) {
                return;
            }
            
            File[] listFiles = sourceDir.listFiles();
            if (listFiles != null) {
                int current = 1;
                for (File f : listFiles) {
                    progress.progress(current++, listFiles.length);
                    
                    if (f.isFile()) {
                        File dest = new File(destinationDir, f.getName());
                        
                        try {
                            // A file is copied when existing files are not kept, or the
                            // destination is missing, is not a regular file, or is empty; e.g.
                            // with ignoreExisted true a 2048-byte destination is kept and no copy
                            // happens.
                            if (!ignoreExisted || !dest.exists() || 
                                !dest.isFile() || dest.length()<=0  ) {
                                FileUtil.copyFile(f, dest, true);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed copy removes the partial destination and keeps the source,
                            // then continues with the next entry.
                            dest.delete();
                            continue;
                        }
                        
                        // The source file is deleted whenever the destination exists, including
                        // when the copy was skipped as already present.
                        if (delete && dest.exists()) {
                            FileUtil.deleteFile(f);
                        }
                    }
                    else {
                        // Subdirectories are processed recursively with the same flags before the
                        // directory itself is removed.
                        copyDirectoryInternal(f, new File(destinationDir, f.getName()), delete, ignoreExisted, progress);
                        if (delete) {
                            FileUtil.deleteFile(f);
                        }
                    }
                }
            }
            if (delete) {
                // File.delete on a directory fails while it still has entries, so the source
                // directory remains whenever a file in it failed to copy.
                sourceDir.delete();
            }
        }
    }
    
    /**
     * Schedules moving every catalog item's data under baseDirectory on the thread pool,
     * cancelling any previous move first; callback runs once the task ends for any reason unless
     * it was cancelled.
     */
    public static void moveToSelectedDirectory(final File baseDirectory, final Runnable callback) {
        if (sMoveToSelectedDirectoryRunnable!=null)
        {
            sMoveToSelectedDirectoryRunnable.cancel();
        }
            
        sMoveToSelectedDirectoryRunnable = new ThreadPool.TagedRunnable("Move newspapers") {

            // Compares the current user setting with the directory this task was started for: both
            // null means unchanged, exactly one null means changed, otherwise equals decides.
            private boolean isSelectedDirChanged(File checkDir) {
                File selectedDir = GApp.sInstance.getUserSettings().getSelectedDir();
                if (selectedDir != null && checkDir != null) {
                    return !selectedDir.equals(checkDir);
                } else if (selectedDir == null && checkDir == null) {
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public void run() {
                try {
                
                    for (MyLibraryItem myLibraryItem : GApp.sInstance.getMyLibraryCatalog().getItems()) {

                        // Checked before each item, so cancelling or changing the selected
                        // directory stops the task between items, never in the middle of one.
                        if (isCanceled() || 
                            isSelectedDirChanged(baseDirectory)
                             ) {
                            return;
                        }

                        if (!myLibraryItem.getDataDir(true).exists()) {
                            Logger.sInstance.e("FileCleaner", "Newspaper is not available. Ignored. " + myLibraryItem.getDataDir(true).getAbsolutePath());
                            // do not do anything if data dir doesn't exist
                            continue;
                        }
                        
                        MyLibraryItem newItem = (MyLibraryItem) myLibraryItem.clone();
                        
                        // The clone starts with a null base dir and only gets the new directory
                        // when baseDirectory exists and is readable and writable, so a null or
                        // unusable target moves items to wherever a null base dir resolves.
                        newItem.setBaseDir(null);
                        
                        if (baseDirectory!=null) {
                            File dir = newItem.makeDir(baseDirectory, true);
                            
                            if (baseDirectory.exists() && baseDirectory.canRead() && baseDirectory.canWrite()) {
                                newItem.setBaseDir(dir);
                            }                    
                        }
                        
                        // skip item if its location doesn't change
                        if (myLibraryItem.getDataDir(false).equals(newItem.getDataDir(false))) {
                            continue;
                        }

                        // The download state is captured before pausing so the finally block
                        // resumes only items that were downloading, even when the move returns
                        // early or throws.
                        boolean isDownloading = myLibraryItem.isDownloading();
                        try {

                            // pause item in case of downloading
                            if (isDownloading) {
                                myLibraryItem.pauseDownloading();
                            }
                            // move item content
                            File[] files = myLibraryItem.getDataDir(false).listFiles();
                            if (files != null) {
                                // Only regular files directly in the data directory are counted
                                // and copied; subdirectories are neither sized nor copied.
                                long totalFilesSize = 0;
                                for(File f: files) {
                                    if (f.isFile()) {
                                        totalFilesSize+=f.length();
                                    }
                                }
                                
                                // if storage full - cancel movement
                                if (DataStorageHelper.getAvailableSpaceBytes(newItem.getDataDir(true))-totalFilesSize<MIN_STORAGE_SIZE_BYTES) {
                                    // E.g. 150 MiB available and 60 MiB to move leaves 90 MiB,
                                    // below the 100 MiB minimum, so the whole task stops here, not
                                    // just this item.
                                    Logger.sInstance.e("FileCleaner", "Canceled. Destination storage is full");
                                    return;
                                }
                                
                                for(File f: files) {
                                    if (f.isFile()) {
                                        File dest = new File(newItem.getDataDir(true), f.getName());
                                        
                                        Logger.sInstance.d("FileCleaner", "Move " + f.getAbsolutePath() + " TO " + dest.getAbsolutePath());
                                        // An existing destination file is always replaced.
                                        dest.delete(); // remove existing destination file
                                        
                                        try {
                                            FileUtil.copyFile(f, dest, true);
                                        }
                                        catch (IOException e) {
                                            e.printStackTrace();
                                            Logger.sInstance.e("FileCleaner", "Failed Move " + f.getAbsolutePath() + " TO " + dest.getAbsolutePath() + " " + e.toString());
                                            dest.delete();
                                            // Returning before the delete loop leaves every source
                                            // file of this item in place; files already copied
                                            // stay at the destination.
                                            return;
                                        }
                                    }
                                }
                                
                                // Sources are deleted only after every file has been copied.
                                for(File f: files) {
                                    if (f.isFile()) {
                                        f.delete();
                                    }
                                }
                            }
                            
                            // The old cache and data directories are removed and the new base dir
                            // is saved only after all copies succeeded, so the stored record
                            // points at files that exist.
                            FileUtil.deleteDirectory(myLibraryItem.getRootCacheDir());
                            FileUtil.deleteDirectory(myLibraryItem.getDataDir(false));
                            myLibraryItem.setBaseDir(newItem.getBaseDir());
                            
                            // save item
                            MyLibraryItemDbAdapter.update(myLibraryItem);
                            
                        } finally {
                            // resume item downloading
                            if (isDownloading) {
                                myLibraryItem.resumeDownloading();
                            }
                        }
                    }

                
                }
                finally {
                    // Runs after normal completion, early returns (full storage, failed copy,
                    // changed directory) and exceptions alike, but not after cancel().
                    if (callback != null && !isCanceled()) {
                        callback.run();
                    }
                }
            }
        };
        
        // Runs on the application's thread pool; the method returns immediately.
        GApp.sInstance.getThreadPool().execute(sMoveToSelectedDirectoryRunnable);
    }
}
