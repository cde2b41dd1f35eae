/*
 * Mirrors app log calls to Logcat and also queues them as java.util.logging records, which a
 * background thread writes into rotating files under the internal logs directory. The constructor
 * opens the file handler, installs a process-wide uncaught exception handler that logs crashes,
 * and starts the writer thread; publish is the single entry that feeds the queue. getLogs flushes
 * the handler, zips a Logcat dump together with the log files, and encrypts the zip to external
 * storage, keyed by the device id. The shared singleton is built once, when the class is first
 * used.
 */
package com.evsanor.pressreader.android.core;

import android.os.Environment;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.core.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipOutputStream;

import rx.Observable;
import rx.Subscriber;

/**
 * Tracer for diagnostic purposes <i>(tries to mimic normal logging mechanisms)</i>.<br>
 * Re-routes every log entry to internal storage.<br>
 * Generates an encrypted archive with logs history on demand.<br>
 * <b>Log space:</b> <i>6Mb</i> (approx).<br>
 * <b>Log archive path:</b> <i>external storage root/Logs &lt;date&gt;</i><br>
 */
public class Logger {

    //region Property

    public static final Logger sInstance = new Logger();

    /**
     * Queue shared by publish, called from any thread, and the writer thread; every access is
     * synchronized on this list, which also serves as the wait/notify monitor.
     */
    private List<LogRecord> records = new ArrayList<>();
    private final File path;
    /**
     * Stays null if the FileHandler could not be created; publish then drops every record, and
     * getLogs fails when it calls flush.
     */
    private FileHandler handler;

    //endregion

    public Logger() {
        // register in file system
        path = new File(DataStorageHelper.getInternalDir(), "logs");
        // The mkdir result is ignored; an existing directory is fine, and a failure shows up later
        // when the FileHandler cannot open its files.
        path.mkdir();

        // set file handler
        try {
            // "%g" is the generation number, giving files log0, log1 and log2 of up to 2 MB each
            // (about 6 MB in total), appended to across restarts.
            handler = new FileHandler(new File(path, "log%g").getAbsolutePath(), 2 * 1024 * 1024, 3, true);
            handler.setFormatter(new SimpleFormatter());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The previous default handler is captured before it is replaced so a crash can still
        // reach it afterwards.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // set default uncaughtException handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Restored first because ThreadGroup.uncaughtException falls back to the default
                // handler; otherwise the delegation below would call this handler again.
                Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
                publish(Level.SEVERE, "Error", Log.getStackTraceString(e));
                t.getThreadGroup().uncaughtException(t, e);
            }
        });

        // Single consumer thread that moves queued records into the file handler so callers never
        // write to disk themselves.
        Thread routineProducer = new Thread("Logger") {
            @Override
            public void run() {
                while (true) {
                    synchronized (records) {
                        try {
                            while (records.isEmpty()) {
                                // Waiting inside a loop guards against spurious wakeups; publish's
                                // notifyAll wakes the thread.
                                records.wait();
                            }
                            while (!records.isEmpty()) {
                                // Records leave in arrival order, and the lock is held during the
                                // file writes, so publish blocks until the batch is written.
                                handler.publish(records.remove(0));
                            }
                        } catch (InterruptedException ie) {
                            // An interrupt is the only way out of the loop, and it ends the
                            // thread.
                            break;
                        }
                    }
                }
            }
        };
        routineProducer.start();
    }

    public void d(String tag, String message) {
        Log.d(tag, message);
        // Debug messages go to the file at FINEST level, the lowest severity used here.
        publish(Level.FINEST, tag, message);
    }

    public void i(String tag, String message) {
        Log.i(tag, message);
        publish(Level.INFO, tag, message);
    }

    public void e(String tag, String message) {
        e(tag, message, null);
    }

    public void e(String tag, String message, Throwable throwable) {
        if (throwable != null) {
            Log.e(tag, message, throwable);
        } else {
            Log.e(tag, message);
        }
        publish(Level.SEVERE, tag, message);
    }

    public void log(String tag, String message) {
        // Logcat output depends on the user's debug-mode setting, but the file copy is written
        // regardless.
        if (GApp.sInstance.getUserSettings().isDebugMode()) {
            Log.d(tag, message);
        }
        publish(Level.FINEST, tag, message);
    }

    private void publish(Level level, String tag, String message) {
        // With no file handler the record is discarded instead of building up in a queue nobody
        // drains.
        if (handler != null) {
            synchronized (records) {
                records.add(new LogRecord(level, tag + ": " + message));
                records.notifyAll();
            }
        }
    }

    public Observable<File> getLogs() {
        return Extensions.asyncIo(Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                File tempZip = null;
                try {
                    // Flushing first writes buffered output to disk so the archive includes the
                    // most recent entries.
                    handler.flush();
                    // The temporary zip in internal storage is named by the current time in
                    // milliseconds.
                    tempZip = new File(DataStorageHelper.getInternalDir(), String.valueOf(System.currentTimeMillis()));
                    tempZip.deleteOnExit();
                    final ZipOutputStream zipstream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempZip)));
                    try {
                        try {
                            // "-d" dumps the current Logcat buffer and exits, so the stream ends;
                            // "-v long" keeps full headers per entry.
                            final Process process = Runtime.getRuntime().exec("logcat -d -v long");
                            final BufferedInputStream inputStream = new BufferedInputStream(process.getInputStream());
                            try {
                                FileUtil.addStream(zipstream, "system", inputStream);
                            } finally {
                                inputStream.close();
                            }
                        } catch (Throwable throwable) {
                            // A failed Logcat dump is swallowed so the file logs are still
                            // archived.
                            throwable.printStackTrace();
                        }
                        final String[] files = path.list(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                // Keeps the log0..log2 files and skips the FileHandler lock file,
                                // whose name contains "lck".
                                return filename.startsWith("log") && !filename.contains("lck");
                            }
                        });
                        if (null != files) {
                            for (String f : files) {
                                final FileInputStream inputStream = new FileInputStream(new File(path, f));
                                try {
                                    FileUtil.addStream(zipstream, f, inputStream);
                                } finally {
                                    inputStream.close();
                                }
                            }
                        }
                    } finally {
                        zipstream.close();
                    }
                    // The archive name uses Date.toString, so it holds spaces and the local time.
                    final File dstZip = new File(Environment.getExternalStorageDirectory(), "Logs " + new Date());
                    try {
                        // The zip is encrypted with the device id as password and becomes the only
                        // copy once the temporary zip is deleted.
                        new LoggerEncyptor().encrypt(tempZip, dstZip, true, GApp.sInstance.getGeneralInfo().getDeviceId());
                    } finally {
                        // The unencrypted temp zip is removed even if encryption throws.
                        tempZip.delete();
                    }
                    dstZip.deleteOnExit();
                    subscriber.onNext(dstZip);
                } catch (Throwable throwable1) {
                    // Any failure is reported as a null file rather than through onError, so
                    // subscribers must check for null.
                    subscriber.onNext(null);
                }

            }
        }));
    }
}
