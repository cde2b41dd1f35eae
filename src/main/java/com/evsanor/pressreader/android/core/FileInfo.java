package com.evsanor.pressreader.android.core;

import java.io.File;

/**
 * Size and modification time of a file at the moment it was found to be good, so a later check can
 * tell whether the file has changed since.
 */
public class FileInfo {

    private final long mLength;
    private final long mLastModified;

    /**
     * A missing file records 0 for both values, so while it stays missing checkFile still returns
     * true.
     */
    public FileInfo(File file) {
        mLength = file.length();
        mLastModified = file.lastModified();
    }

    /**
     * True while the file still has the recorded size and modification time.
     */
    public boolean checkFile(File file) {
        return file.length() == mLength && file.lastModified() == mLastModified;
    }
}
