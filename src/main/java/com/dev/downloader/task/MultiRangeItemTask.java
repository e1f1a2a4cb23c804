package com.dev.downloader.task;

import com.dev.downloader.utils.LogUtil;

/**
 * The server multi-range merger's parent task (MultiRangeMerger2, which nothing calls).
 */
public class MultiRangeItemTask extends ItemTask {

    public MultiRangeItemTask(ItemTask task) {
        super(task.downFile, task.groupRef.get());
        this.multiRangeState = task.multiRangeState;
        this.multiRange = task.multiRange;
        this.multiChildTasks = task.multiChildTasks;
        this.groupReport = task.groupReport;
        this.callback = task.callback;
    }

    public void print() {
        LogUtil.i("Merger", "ranges after merge: " + multiRange);
    }
}
