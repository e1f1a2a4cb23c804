/*
 * Lets a merged multi-range parent item act for its child items. It copies the merge fields from a
 * source task and shares that task's file, group and callback. When the parent finishes, every
 * child is finished too. When the parent fails, the merge is undone: the parent and each child
 * move to another mirror where needed, drop their temp files and restart as independent items.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.utils.LogUtil;

public class ClientMergeItemTask extends ItemTask {

    /**
     * Shares the source task's DownFile, group, child list, report and callback rather than
     * creating new ones. Changes through either task are therefore seen by both.
     */
    public ClientMergeItemTask(ItemTask task) {
        super(task.downFile, task.groupRef.get());
        this.multiRangeState = task.multiRangeState;
        this.multiRange = task.multiRange;
        this.multiChildTasks = task.multiChildTasks;
        this.groupReport = task.groupReport;
        this.callback = task.callback;
    }

    @Override
    public void onFinish() {
        // Children are finished before the parent's own onFinish runs. After onError has reset the
        // state to None, this loop is skipped, so the nulled child list is never iterated.
        if (MultiRangeState.Parent == multiRangeState) {
            LogUtil.i(getClass().getSimpleName(), "onFinish - " + finishState);
            for (ItemTask task : multiChildTasks) {
                task.onFinish();
            }
        }
        super.onFinish();
    }

    @Override
    public void onError() {
        if (MultiRangeState.Parent == multiRangeState) {
            LogUtil.w(getClass().getSimpleName(), "onError - " + finishState);
            // The parent's mirror index is replaced with config.changeIndex of the old index, or
            // with -1 when there is no config. The old index is kept so the children can be
            // compared against it.
            final ConfigModel2 config = downFile.base.config;
            final short index = downFile.getMirrorIndex();
            downFile.setMirrorIndex(config == null ? -1 : config.changeIndex(downFile.targeturl, index, downFile.mirrorBit));
            multiRangeState = MultiRangeState.None;
            downFile.tryDeleteTmp();
            restart();
            for (ItemTask task : multiChildTasks) {
                // Only children that were on the same mirror as the parent are moved. The others
                // restart on their current mirror.
                if (index == task.downFile.getMirrorIndex()) {
                    task.downFile.setMirrorIndex(config == null ? -1 :
                            config.changeIndex(task.downFile.targeturl, index, task.downFile.mirrorBit));
                }
                task.multiRangeState = MultiRangeState.None;
                task.downFile.tryDeleteTmp();
                task.restart();
            }
            multiChildTasks = null;
        } else {
            super.onError();
        }
    }

    /**
     * multiRange is expected to be "begin-end". For example, "100-600" logs 500. Malformed text is
     * silently ignored.
     */
    public void print() {
        try {
            if (multiRange != null) {
                String[] arr = multiRange.split("-");
                long end = Long.parseLong(arr[1]);
                long begin = Long.parseLong(arr[0]);
                LogUtil.i("Merger", "size after merge: " + (end - begin));
            }
        } catch (Throwable throwable) {
        }
    }
}
