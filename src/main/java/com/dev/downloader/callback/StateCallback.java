/*
 * Per-item outcomes carry the ItemTask, and errors also carry an ErrorState; the remaining methods
 * signal job-wide phases, with onDownloadRetry passing the retry count as a short.
 */
package com.dev.downloader.callback;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

/**
 * State changes of a group's items, called on the worker thread.
 */
public interface StateCallback {
    void onProgress();

    void onFinish(ItemTask task);

    void onError(ItemTask task, ErrorState state);

    void onJobStart();

    void onLocalCheck();

    void onRequestStart();

    void onNetworkLost();

    void onDownloadRetry(short retryCount);

    void onSpaceNotEnough();
}
