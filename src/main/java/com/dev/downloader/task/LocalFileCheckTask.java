package com.dev.downloader.task;

import com.dev.downloader.io.DigestIo;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.LogUtil;

/**
 * Before a group's requests: a file already at its path with the right size and hash is marked
 * finished (it is not fetched again); one that differs, or cannot be verified, is marked renew.
 * List files and RAM mode always go to the network.
 */
public class LocalFileCheckTask {

    private static final String TAG = LocalFileCheckTask.class.getSimpleName();
    private volatile boolean cancelled;

    /**
     * Runs on the worker thread; true only when the group was cancelled meanwhile.
     */
    public boolean check(GroupTask group) {
        if (group.base.rammode || group.base.isListType()) {
            return cancelled;
        }
        int found = 0;
        for (ItemTask task : group.itemTasks) {
            if (cancelled) {
                return true;
            }
            final DownFile df = task.downFile;
            if (df.isRenew() || df.fmFileLength() <= 0) {
                continue;
            }
            final long size = df.size();
            final boolean hashed = !df.isHashEquals("NotMD5");
            boolean same = (size > 0 || hashed) && (size <= 0 || df.fmFileLength() == size);
            if (same && hashed) {
                df.cachedLocalOgHash = new DigestIo(df).digestOg();
                same = df.isHashEquals(df.cachedLocalOgHash);
            }
            if (same) {
                df.setDlFinished(true);
                task.bytesTotal = df.fmFileLength();
                task.bytesRead = task.bytesTotal;
                task.checkSuc = true;
                found++;
            } else {
                df.setRenew(true);
            }
        }
        LogUtil.i(TAG, found + " of " + group.itemTasks.length + " files already present");
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
