/*
 * Logs to logcat when enabled and, when file writing is on, also to a timestamped file. i, w and e
 * post their message parts to the logger Worker; a Handler.Callback registered with Worker
 * receives them on the logger thread, writes them through a lazily opened Okio buffered sink and
 * flushes on a delayed message. init picks the folder and file name and sets both switches;
 * setWriteFile registers or unregisters the callback and prunes old files.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.thread.Worker;
import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {

    private static final String TAG = "DlCompact#";
    private static final String LOG_PREFIX = "[UNISDK ORBIT] ";
    /**
     * Terminal logging gates file logging too: i, w and e only reach writeFile while this is true.
     */
    private static boolean logOpen = false;

    public static void init(Context context) {
        // Falls back to the app's external files subfolder "orbit3log" when there is no external
        // cache dir.
        logBaseFolder = context.getExternalCacheDir();
        if (logBaseFolder == null) {
            logBaseFolder = context.getExternalFilesDir("orbit3log");
        }
        // One file name per init, built with the pattern MMdd_HHmmss, so calls within the same
        // second share a name.
        logFileToWrite = new File(logBaseFolder, "orbit3_" + new SimpleDateFormat("MMdd_HHmmss", Locale.US).format(new Date()) + ".log");

        // setTerminalLogOpen runs before setWriteFile, so it sees the writeFileOpen value left
        // from before this call.
        setTerminalLogOpen(UniBaseUtil.isUniSdkDebugOn() || DownloadManager.debugOpen());
        setWriteFile(context, DownloadManager.debugOpen());
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * File writing is only enabled here if init stored a context that has not been collected.
     */
    public static void setLFOpen() {
        setTerminalLogOpen(true);
        if (contextRef != null && contextRef.get() != null) {
            setWriteFile(contextRef.get(), true);
        }
    }

    private static boolean writeFileOpen = false;
    private static SimpleDateFormat format;
    private static BufferedSink sink;
    private static File logFileToWrite;
    private static Handler.Callback innerCallback;
    private static File logBaseFolder;
    private static WeakReference<Context> contextRef;

    public static void setWriteFile(Context context, boolean writeFileOpen) {
        // Created once, so unregisterCallback removes the same instance that was registered.
        if (innerCallback == null) {
            innerCallback = new LogHandlerCallback();
        }

        if (writeFileOpen) {
            Worker.registerCallback(innerCallback);
            if (logBaseFolder != null) {
                File[] homelessLogs = logBaseFolder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String         fileName = file.getName();
                        return (file.isFile() && fileName.startsWith("orbit3_") && fileName.endsWith(".log"));
                    }
                });
                // With N matching files and N at least 9, the first N−9 entries in listFiles order
                // are deleted, e.g. 12 files leave 9; the current file is created lazily and may
                // not be counted yet.
                if (homelessLogs != null && homelessLogs.length >= 9) {
                    for (int i = 0; i < homelessLogs.length - 9; i++) {
                        homelessLogs[i].delete();
                    }
                }
            }
        }
        else {
            Worker.unregisterCallback(innerCallback);
            // Cancels a pending flush on the logger thread.
            Worker.getLoggerInstance().removeMessages(-361);
        }
        LogUtil.writeFileOpen = writeFileOpen;
    }

    private static void setTerminalLogOpen(boolean open) {
        logOpen = open || writeFileOpen;
    }

    public static void i(String tag, String msg) {
        if (logOpen) {
            Log.i(TAG+tag, LOG_PREFIX+msg);
            writeFile("I/", tag, ": ", msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logOpen) {
            Log.w(TAG+tag, LOG_PREFIX+msg);
            writeFile("W/", tag, ": ", msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logOpen) {
            Log.e(TAG+tag, LOG_PREFIX+msg);
            writeFile("E/", tag, ": ", msg);
        }
    }

    /**
     * The varargs array itself is the message object; the callback writes its parts in order, e.g.
     * "I/", tag, ": ", msg.
     */
    private static void writeFile(String... msg) {
        if (writeFileOpen) {
            Message.obtain(Worker.getLoggerInstance(), -360, msg).sendToTarget();
        }
    }

    /**
     * Opens the sink on first use; Okio.sink(File) opens the file without append, so an existing
     * file of that name is overwritten.
     */
    private static void sinkMsg(String msg) {
        if (!writeFileOpen)
            return;
        try {
            if (sink == null && logFileToWrite != null) {
                sink = Okio.buffer(Okio.sink(logFileToWrite));
            }
            if (sink != null) {
                sink.writeUtf8(msg);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Throwable e) {
            Log.e(TAG, "" + e);
        }
    }

    private static class LogHandlerCallback implements Handler.Callback {

        /**
         * Read and written only for codes -360 and -361, which are sent only to the logger, so it
         * stays on the logger thread.
         */
        private boolean scheduled = false;
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case -360:
                    if (format == null) {
                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                    }
                    // Each line is laid out as "yyyy-MM-dd HH:mm:ss.SSS " followed by the parts
                    // and a newline.
                    sinkMsg(format.format(new Date()));
                    sinkMsg(" ");
                    if (msg.obj instanceof String) {
                        sinkMsg((String) msg.obj);
                    }
                    else if (msg.obj instanceof String[]) {
                        for (String s : (String[]) msg.obj) {
                            sinkMsg(s);
                        }
                    }
                    sinkMsg("\n");
                    // Flushes at most once per 10 s. The first write after a flush schedules -361,
                    // and later writes only buffer, unless the pending -361 was dropped or its
                    // flush failed.
                    if (!scheduled || !Worker.getLoggerInstance().hasMessages(-361)) {
                        scheduled = true;
                        Worker.getLoggerInstance().sendEmptyMessageDelayed(-361, 10000);
                    }
                    break;
                case -361:
                    if (sink != null) {
                        try {
                            // emit pushes buffered bytes to the file without closing it; on
                            // failure scheduled stays true, and the hasMessages check lets the
                            // next write schedule a new flush.
                            sink.emit();
                            scheduled = false;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Worker ignores this return value and calls every callback anyway.
            return false;
        }
    }
}
