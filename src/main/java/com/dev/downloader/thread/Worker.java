/*
 * Runs download-task callbacks and report starts on chosen looper threads through Handler
 * messages. Three lazily built singletons share this class: worker and logger each own a
 * DlHandlerThread, and main wraps the main looper with no thread of its own. Each posting method
 * wraps an ItemTask or ReportInfo in a Message with a numeric code. handleMessage, on the looper's
 * thread, decodes that code, calls the matching task method, then hands the same message to every
 * registered Callback. changeMode discards the worker singleton and DownloadClient when the mode
 * flips, and updates the static boundToLowerCpu flags, so the next getWorkerInstance builds a new
 * thread afterwards.
 */
package com.dev.downloader.thread;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.ReportTask;

import java.util.concurrent.CopyOnWriteArraySet;

public class Worker extends Handler {

    private final static String TAG = Worker.class.getSimpleName();
    /**
     * Double-checked locking; volatile makes a thread that reads a non-null field also see the
     * fully constructed Worker.
     */
    private static volatile Worker worker = null;

    /**
     * The thread is started before getLooper because HandlerThread.getLooper returns null for a
     * thread that is not alive, and otherwise waits until the looper is ready.
     */
    public static Worker getWorkerInstance() {
        if (worker == null) {
            synchronized (Worker.class) {
                if (worker == null) {
                    final HandlerThread handlerThread = new DlHandlerThread(TAG);
                    handlerThread.start();
                    worker = new Worker(handlerThread, handlerThread.getLooper());
                }
            }
        }
        return worker;
    }

    /**
     * Client callers get the very same instance and thread as getWorkerInstance.
     */
    public static Worker getClientInstance() {
        return getWorkerInstance();
    }

    private static volatile Worker logger = null;

    public static Worker getLoggerInstance() {
        if (logger == null) {
            synchronized (Worker.class) {
                if (logger == null) {
                    // Separate thread and queue, so log messages posted here are handled apart
                    // from the download callbacks on the worker queue.
                    final HandlerThread handlerThread = new DlHandlerThread(TAG + "_logger");
                    handlerThread.start();
                    logger = new Worker(handlerThread, handlerThread.getLooper());
                }
            }
        }
        return logger;
    }

    private static volatile Worker main = null;

    public static Worker getMainInstance() {
        if (main == null) {
            synchronized (Worker.class) {
                if (main == null) {
                    // No HandlerThread is passed, so destroy does nothing for this instance and
                    // the main looper is never quit.
                    main = new Worker(null, Looper.getMainLooper());
                }
            }
        }
        return main;
    }

    /**
     * The set is class-wide, so each callback sees messages from the worker, logger and main
     * instances alike.
     */
    private static volatile CopyOnWriteArraySet<Callback> callbackSet;

    /**
     * The set is created on first registration, and null callbacks are ignored. Handler threads
     * iterate a snapshot, so callbacks may be added or removed from any thread meanwhile.
     */
    public static synchronized void registerCallback(Callback callback) {
        if (callbackSet == null) {
            callbackSet = new CopyOnWriteArraySet<Callback>();
        }
        if (callback != null) {
            callbackSet.add(callback);
        }
    }

    /**
     * Does nothing before the first registration or for a null callback.
     */
    public static void unregisterCallback(Callback callback) {
        if (callbackSet != null && callback != null) {
            callbackSet.remove(callback);
        }
    }

    /**
     * Null for the main-looper instance.
     */
    private final HandlerThread handlerThread;

    private Worker(HandlerThread handlerThread, Looper looper) {
        super(looper);
        this.handlerThread = handlerThread;
    }

    public static boolean lowMode = false;

    // 切换mode时重建worker和client
    public static void changeMode(boolean lowMode) {
        // Example: changeMode(true) while lowMode is false destroys the worker and client; a
        // second changeMode(true) leaves both alone and only rewrites the flags.
        if (Worker.lowMode != lowMode) {
            destroyAll();
            DownloadClient.destroy();
        }
        Worker.lowMode = lowMode;
        DlHandlerThread.boundToLowerCpu = Worker.lowMode;
        DlThread.boundToLowerCpu = Worker.lowMode;
    }

    /**
     * Only the worker singleton is reset here; the logger and main instances keep running.
     */
    private static void destroyAll() {
        // Nothing to tear down while no worker has been built since the last change.
        if (worker != null) {
            worker.destroy();
        }
        // Clearing the field makes the next getWorkerInstance build a new thread and handler.
        worker = null;
    }

    private void destroy() {
        if (this.handlerThread != null) {
            // quitSafely (API 18+) still delivers messages already due but drops future ones, such
            // as a pending 2000 ms retry; quit drops every pending message.
            if (Build.VERSION.SDK_INT >= 18) {
                this.handlerThread.quitSafely();
            } else {
                this.handlerThread.quit();
            }
        }
    }


    public void onProgress(ItemTask itemTask) {
        Message.obtain(this, 1, itemTask).sendToTarget();
    }

    public void onFinish(ItemTask itemTask) {
        Message.obtain(this, 2, itemTask).sendToTarget();
    }

    /**
     * Calls onFinish at once on the caller's thread, whereas onFinish queues it to this handler's
     * thread.
     */
    public void onSyncFinish(ItemTask itemTask) {
        itemTask.onFinish();
    }

    public void onError(ItemTask itemTask) {
        Message.obtain(this, 3, itemTask).sendToTarget();
    }

    public void retry(ItemTask itemTask) {
        // The task restarts on this handler's thread no sooner than 2000 ms later.
        sendMessageDelayed(Message.obtain(this, -100, itemTask), 2000);
    }

    public void modeRetry(ItemTask itemTask, boolean longTimeout) {
        // The boolean travels as the message code; handleMessage turns -102 back into true.
        sendMessage(Message.obtain(this, longTimeout ? -102 : -101, itemTask));
    }

    public void onNetworkLost(ItemTask itemTask) {
        Message.obtain(this, -106, itemTask).sendToTarget();
    }

    public void onSpaceNotEnough(ItemTask itemTask) {
        Message.obtain(this, -107, itemTask).sendToTarget();
    }

    public void reportOnStart(ReportInfo reportInfo) {
        Message.obtain(this, -301, reportInfo).sendToTarget();
    }

    public void reportOnEnd(ReportInfo reportInfo) {
        Message.obtain(this, -302, reportInfo).sendToTarget();
    }


    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case -106:
                ((ItemTask) msg.obj).onNetworkLost();
                break;
            case -107:
                ((ItemTask) msg.obj).onSpaceNotEnough();
                break;
            case -102:
            case -101:
                ((ItemTask) msg.obj).modeRestart(-102 == msg.what);
                break;
            case -100:
                ((ItemTask) msg.obj).restart();
                break;
            case 1:
                ((ItemTask) msg.obj).onProgress();
                break;
            case 2:
                ((ItemTask) msg.obj).onFinish();
                break;
            case 3:
                ((ItemTask) msg.obj).onError();
                break;
            case -301:
            case -302:
                // Both report codes build a new ReportTask; start gets true only for -302.
                new ReportTask((ReportInfo) msg.obj).start(-302 == msg.what);
                break;
            default:
                break;
        }
        // Callbacks run after the built-in handling, for every code, including codes handled by
        // the default branch; iterating the copy-on-write set walks a snapshot.
        if (callbackSet != null) {
            for (Callback callback : callbackSet) {
                if (callback != null) {
                    callback.handleMessage(msg);
                }
            }
        }
    }
}
