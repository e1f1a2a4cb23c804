/*
 * Single no-argument notification that a task has completed.
 */
package com.dev.downloader.callback;

public interface TaskDoneCallback {
    void onDone();
}
