/*
 * Checks a RAM-mode job before it runs: it passes only if every item's size is within the job's
 * ramlimit. Items of unknown size (0) always pass, and so does a job with no items.
 */
package com.dev.downloader.model;

import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

/**
 * RAM mode budget of a job: each file is held whole in memory, so none may exceed ramlimit.
 */
public class RamLimitCount {
    private final GroupTask group;

    public RamLimitCount(GroupTask group) {
        this.group = group;
    }

    public boolean check() {
        if (group.itemTasks == null) {
            return true;
        }
        for (ItemTask task : group.itemTasks) {
            if (task.downFile.size() > group.base.ramlimit) {
                return false;
            }
        }
        return true;
    }
}
