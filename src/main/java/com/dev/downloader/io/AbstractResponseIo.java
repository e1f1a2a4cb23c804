/*
 * Base class for response handlers, which turn an HTTP response into task data in subclass
 * onResponse implementations. It keeps the task being served, throttles progress callbacks to the
 * shared Worker and maps read or write exceptions onto the task's finishState. Subclasses call
 * onProgress while copying bytes and handleException when copying fails.
 */
package com.dev.downloader.io;

import com.dev.downloader.callback.ResponseIoCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import okhttp3.internal.http2.StreamResetException;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;

public abstract class AbstractResponseIo implements ResponseIoCallback {

    protected final ItemTask ref;

    /**
     * Time of the last throttled callback in milliseconds; starting at 0 lets the first call
     * through.
     */
    private long pre = 0;
    private static final long DEFAULT_PROGRESS_INTERVAL = 500;

    AbstractResponseIo(ItemTask task) {
        this.ref = task;
    }

    protected void onProgress() {
        onProgress(false);
    }

    /**
     * Passing true forces a callback, as handlers do when a body ends. Otherwise callbackInterval
     * only switches callbacks on, while the 500 ms constant sets the pace. Example: calls at t,
     * t+300 and t+600 fire at t and t+600.
     */
    protected void onProgress(boolean ignoreFrequency) {
        if (ignoreFrequency) {
            Worker.getWorkerInstance().onProgress(ref);
            return;
        }
        long cur = System.currentTimeMillis();
        if (null != ref && ref.downFile.base.callbackInterval > 0 && (cur - pre) > DEFAULT_PROGRESS_INTERVAL) {
            Worker.getWorkerInstance().onProgress(ref);
            pre = cur;
        }
    }

    protected void handleException(Exception e) {
        handleException(e, ref);
    }

    /**
     * A cancelled task is only logged at info level and its finishState is left untouched. Any
     * other task is logged as an error and gets "#ExceptionName:message" appended to exMsg.
     */
    protected void handleException(Exception e, ItemTask task) {
        String tag = this.getClass().getSimpleName();
        String s = e + " ### " + task.downFile;
        if (task.state == ErrorState.JobCancel.code) {
            LogUtil.i(tag, s);
        } else {
            LogUtil.e(tag, s);
            task.exMsg.append("#").append(e.getClass().getSimpleName()).append(":").append(e.getMessage());
        }
        if (ErrorState.JobCancel.code == task.state) {
            return;
        }
        // A stream reset becomes WriteRetry when writeRetry() allows it, otherwise LinkError, and
        // also schedules a delayed network check. A timeout is never retried here, and a missing
        // file is always a write error.
        if (e instanceof StreamResetException) {
            task.finishState = task.retry.writeRetry() ? ErrorState.WriteRetry : ErrorState.LinkError;
            NetworkTimeoutRetryUtil.onDelayNetworkCheckAndCallback(task);
        } else if (e instanceof SocketTimeoutException) {
            task.finishState = ErrorState.ReadContentTimeout;
        } else if (e instanceof FileNotFoundException) {
            task.finishState = ErrorState.WriteFileError;
        } else {
            task.finishState = task.retry.writeRetry() ? ErrorState.WriteRetry : ErrorState.WriteFileError;
        }
    }
}
