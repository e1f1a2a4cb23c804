/*
 * Collects finished item tasks for CallbackAdapter and hands them back as one batched result
 * through cbFinish. A batch is flushed when it holds callbackFinishCount items, or when
 * callbackFinishInterval has passed since the first item or the last flush. Time is only checked
 * on append, and CallbackAdapter calls conclude before the job result to send what is left.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class FinishedTaskMerger {

    private final List<ItemTask> list = new LinkedList<>();
    private final CallbackAdapter adapter;
    private long pre = 0L;

    public FinishedTaskMerger(CallbackAdapter adapter) {
        this.adapter = adapter;
    }

    public void append(ItemTask task) {
        if (pre == 0) {
            pre = System.currentTimeMillis();
        }
        list.add(task);
        int size = list.size();
        long now = System.currentTimeMillis();
        // Example: with callbackFinishCount 3 the third append flushes; a count or interval of 0
        // or less turns that trigger off.
        if ((adapter.callbackFinishCount > 0 && size >= adapter.callbackFinishCount)
                || (adapter.callbackFinishInterval > 0 && (now - pre) >= adapter.callbackFinishInterval)) {
            conclude();
        }
    }

    public synchronized void conclude() {
        if (list.size() <= 0) {
            return;
        }
        final long bytes = adapter.getCallbackBytes();
        int failCnt = 0;
        boolean finished = true;
        short errorCode = ErrorState.Success.code;
        final JSONArray array = new JSONArray();
        // finished is false if any item failed, and the code is that of the last failure.
        for (ItemTask i : list) {
            if (ErrorState.Success != i.finishState) {
                errorCode = i.finishState.code;
                finished = false;
                failCnt++;
            }
            array.put(adapter.newTaskJson(i));
        }
        adapter.cbFinish(array, errorCode, bytes, finished, array.length(), failCnt);
        // Restarting the clock here makes the interval count from the last flush.
        pre = System.currentTimeMillis();
        list.clear();
    }

}
