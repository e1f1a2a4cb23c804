package com.dev.downloader.task;

import com.dev.downloader.model.DownFile;

/**
 * One part of a split file. It is fetched, retried and checked (SplitFileIo) like an item, but its
 * progress and its end go to the file it belongs to, which reports once for all parts.
 */
public class SplitItemTask extends ItemTask {

    private final ItemTask parent;

    public SplitItemTask(DownFile part, GroupTask group, ItemTask parent) {
        super(part, group);
        this.parent = parent;
        this.callback = parent.callback;
    }

    @Override
    public void onProgress() {
        parent.onPartProgress();
    }

    @Override
    protected void report() {
        state = 0;
        parent.onPartDone();
    }
}
