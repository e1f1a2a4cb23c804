/*
 * Chooses the response handler and the post-download checker for a task. The tests run in a fixed
 * order and the first match wins, so a multi-range parent outranks RAM mode, and RAM mode outranks
 * list or split handling.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.task.ClientMergeItemTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.MultiRangeItemTask;
import com.dev.downloader.task.SplitItemTask;
import com.dev.downloader.utils.DownloadTypeUtil;

public class IoFactory {

    public static AbstractResponseIo newResponseIo(ItemTask ref) {
        if (ref instanceof ClientMergeItemTask && MultiRangeState.Parent == ref.multiRangeState) {
            return new ClientMergeResponseIo(ref);
        } else if (ref instanceof MultiRangeItemTask && MultiRangeState.Parent == ref.multiRangeState) {
            return new MultiRangeResponseIo(ref);
        } else if (ref.downFile.base.rammode) {
            return new InternalMemoryResponseIo(ref);
        } else if (!DownloadTypeUtil.shouldContinueFromBreakPoint(ref.downFile)) {
            return new SinkResponseIo(ref);
        } else {
            return new RandomResponseIo(ref);
        }
    }

    public static AbstractDownFileIo newDownFileIo(ItemTask ref) {
        if (ref instanceof ClientMergeItemTask && MultiRangeState.Parent == ref.multiRangeState) {
            return new ClientMergeFileIo(ref);
        } else if (ref instanceof MultiRangeItemTask && MultiRangeState.Parent == ref.multiRangeState) {
            // Both kinds of merging parent use the same checker, although their responses are read
            // by different handlers.
            return new ClientMergeFileIo(ref);
        } else if (ref.downFile.base.rammode) {
            return new InternalBytesIo(ref);
        } else if (ref.downFile.isListType()) {
            return new ListFileIo(ref.downFile);
        } else if (ref instanceof SplitItemTask) {
            return new SplitFileIo(ref.downFile);
        } else {
            return new NormalFileIo(ref.downFile);
        }
    }
}
