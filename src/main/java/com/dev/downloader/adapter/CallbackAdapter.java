/*
 * Turns download events for one GroupTask into JSON objects for a DownloadJobCallback and feeds
 * byte counts to a NotificationProgress plugin. Progress reports are throttled to at least 500 ms,
 * and the reported ratio never goes down. Item results go out in one of three ways: at once,
 * batched through FinishedTaskMerger, or folded into a multi-range parent's report. Job states
 * such as start, local check, network loss, retry and the final result are sent as objects of type
 * job. Size and bytes are recalculated from itemTasks on each report, so files whose size is
 * learned late are still counted.
 */
package com.dev.downloader.adapter;

import android.text.TextUtils;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.plugin.NotificationProgress;
import com.dev.downloader.task.ClientMergeItemTask;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.MultiRangeItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回调工具
 */
public class CallbackAdapter implements StateCallback {

    private static final String TAG = CallbackAdapter.class.getSimpleName();
    /**
     * Floor for the progress interval; a smaller configured callbackInterval is raised to this.
     */
    private static final long DEFAULT_PROGRESS_INTERVAL = 500L;
    /**
     * Minimum gap between two NetworkLost callbacks.
     */
    private static final long DEFAULT_NL_INTERVAL = 5000L;

    public GroupTask task;
    public DownloadJobCallback callback;

    private long prePgTime = 0L;
    /**
     * Last reported progress ratio, kept so progress is never reported going backwards.
     */
    private double preProgress = 0f;
    /**
     * Static, so the NetworkLost throttle is shared by every CallbackAdapter in the process, not
     * kept per job.
     */
    private static long preNlTime = 0L;
    private final long progressInterval;
    private boolean didRetryCallback = false;
    private boolean didSneCallback = false;
    private long calculatedSize = 0L;
    private long calculatedBytes = 0L;
    /**
     * Reused for every progress report; each cbProgress overwrites the same keys.
     */
    private final JSONObject pgObject;

    private final boolean callbackFinishFilter;
    public final int callbackFinishInterval;
    public final int callbackFinishCount;
    private final boolean useGroupCallback;
    private final boolean pluginReady;
    private final NotificationProgress npPlugin;
    private FinishedTaskMerger finishedTaskMerger;

    public CallbackAdapter(GroupTask task, DownloadJobCallback callback) {
        this.callback = callback;
        this.task = task;
        this.pgObject = new JSONObject();
        // A configured callbackInterval of 200 gives 500. A negative one also gives 500 here, but
        // it is not written back below, so onProgress still sees the negative value and sends no
        // progress.
        this.progressInterval = Math.max(task.base.callbackInterval, DEFAULT_PROGRESS_INTERVAL);
        // Writes the raised value back only when a positive interval was below the floor.
        if (task.base.callbackInterval > 0 && this.progressInterval != task.base.callbackInterval) {
            task.base.callbackInterval = (int) this.progressInterval;
        }
        this.callbackFinishFilter = task.base.callbackFinishFilter;
        this.callbackFinishInterval = task.base.callbackFinishInterval;
        this.callbackFinishCount = task.base.callbackFinishCount;
        this.useGroupCallback = task.base.useGroupCallback();
        if (this.useGroupCallback) {
            this.finishedTaskMerger = new FinishedTaskMerger(this);
        }
        // The plugin is given the same throttled interval as the callback.
        this.npPlugin = new NotificationProgress(task.orbitId.value(), this.progressInterval);
        this.pluginReady = npPlugin.ready();
    }

    @Override
    public void onProgress() {
        if (this.task.base.callbackInterval < 0) {
            return;
        }
        final long now = System.currentTimeMillis();
        // The first call only starts the clock, so the first progress report comes one full
        // interval after progress begins.
        if (0L == this.prePgTime) {
            this.prePgTime = now;
        }
        if ((now - this.prePgTime) > this.progressInterval) {
            cbProgress();
            this.prePgTime = now;
        }
    }

    @Override
    public void onFinish(ItemTask task) {
        // Lets a due progress report go out before the item result, and the result is reported
        // before the group is told the item is done.
        onProgress();
        cbFinish(task, ErrorState.Success);
        this.task.taskDone(ErrorState.Success);
    }

    @Override
    public void onError(ItemTask task, ErrorState stateEx) {
        onProgress();
        cbFinish(task, stateEx);
        this.task.taskDone(stateEx);
    }

    @Override
    public void onJobStart() {
        if (null != callback) {
            cbFinish(null, ErrorState.JobStart);
        }
    }

    @Override
    public void onLocalCheck() {
        if (null != callback) {
            cbFinish(null, ErrorState.LocalCheck);
        }
    }

    @Override
    public void onRequestStart() {
        if (null != callback) {
            cbFinish(null, ErrorState.JobRequestStart);
        }
    }

    @Override
    public void onNetworkLost() {
        if (null != callback) {
            long now = System.currentTimeMillis();
            // Throttled to one report per 5 s across all adapters because preNlTime is static.
            if (now - preNlTime > DEFAULT_NL_INTERVAL) {
                cbFinish(null, ErrorState.NetworkLost);
                preNlTime = now;
            }
        }
        // Recorded even when there is no callback or the report was throttled.
        this.task.reportInfo.network_lost = 1;
    }

    @Override
    public void onSpaceNotEnough() {
        // Sent at most once per adapter.
        if (null != callback && !didSneCallback) {
            cbFinish(null, ErrorState.SpaceNotEnoughForJob);
            didSneCallback = true;
        }
    }

    @Override
    public void onDownloadRetry(short retryCount) {
        // Only the first retry is reported; retryCount is not used.
        if (null != callback && !didRetryCallback) {
            cbFinish(null, ErrorState.DownloadRetry);
            didRetryCallback = true;
        }
    }

    /**
     * Sums bytesRead over items with a known size; an item whose checkSuc is false counts at 95%,
     * so an unchecked file never shows as complete. Example: one checked and one unchecked item at
     * 1000 bytes each give 1000 + 950 = 1950.
     */
    public long getCallbackBytes() {
        long bytes = 0;
        for (ItemTask i : this.task.itemTasks) {
            if (0L != i.bytesTotal) {
                bytes += i.checkSuc ? i.bytesRead : i.bytesRead * 95 / 100;
            }
        }
        return bytes;
    }

    private void toCalculateSize() {
        // Summed on every call: files without a size learn their bytesTotal while the job runs
        // (from Content-Length, a 416 or the local check).
        if (null != task.itemTasks && task.itemTasks.length > 0) {
            long size = 0L;
            for (ItemTask i : task.itemTasks) {
                size += i.bytesTotal;
            }
            this.calculatedSize = size;
        }
    }

    public void cbProgress() {
        if (null != callback) {
            toCalculateSize();
            double progress = 0;
            final long bytes = getCallbackBytes();
            // Progress stays 0 until both bytes and size are positive, which avoids dividing by
            // zero. Example: 1950 of 4000 bytes gives 0.4875 before Untitles.get4; a value below
            // the last one is replaced by the last one.
            if (0L < bytes && 0L < this.calculatedSize) {
                progress = Untitles.get4(bytes / (double) this.calculatedSize);
                progress = Math.max(this.preProgress, progress);
                this.preProgress = progress;
            }
            append(pgObject,
                    "downloadid", task.base.downloadid,
                    "orbitid", task.orbitId.value(),
                    "progress", progress,
                    "size", this.calculatedSize,
                    "bytes", bytes
            );

            LogUtil.i(TAG, "onProgress - " + pgObject);
            callback.onProgress(pgObject);

            if (pluginReady) {
                npPlugin.update(bytes, this.calculatedSize);
            }
        }
    }

    /**
     * Reports a multi-range or client-merge parent and its children as one batch. Once any task
     * fails, finished stays false, so with callbackFinishFilter on, successes before the first
     * failure are left out but every task after it is listed. Example: children ok, failed, ok
     * give tasks [failed, ok], count 2, failed 1.
     */
    private void cbFinishMultiRange(ItemTask rootItem) {
        if (rootItem instanceof ClientMergeItemTask) {
            ((ClientMergeItemTask) rootItem).print();
        }
        if (rootItem instanceof MultiRangeItemTask) {
            ((MultiRangeItemTask) rootItem).print();
        }
        final long bytes = getCallbackBytes();
        int failCnt = 0;
        boolean finished = true;
        short errorCode = ErrorState.Success.code;
        final JSONArray array = new JSONArray();
        if (ErrorState.Success != rootItem.finishState) {
            errorCode = rootItem.finishState.code;
            finished = false;
            failCnt++;
        }
        if (!finished || !this.callbackFinishFilter) {
            array.put(newTaskJson(rootItem));
        }
        // errorCode ends up holding the code of the last failing task.
        for (ItemTask i : rootItem.multiChildTasks) {
            if (ErrorState.Success != i.finishState) {
                errorCode = i.finishState.code;
                finished = false;
                failCnt++;
            }
            if (!finished || !this.callbackFinishFilter) {
                array.put(newTaskJson(i));
            }
        }
        // Nothing is sent when the filter drops every task.
        if (array.length() > 0) {
            cbFinish(array, errorCode, bytes, finished, array.length(), failCnt);
        }
    }

    /**
     * Sends a batch result; count and failed are taken from the caller, and filename, filepath and
     * error stay empty because the entries in tasks carry them.
     */
    public void cbFinish(JSONArray array, short code,
                         long bytes, boolean finished,
                         int count, int failed) {
        JSONObject finishObject = new JSONObject();
        append(finishObject,
                "downloadid", task.base.downloadid,
                "orbitid", task.orbitId.value(),
                "code", (int) code,
                "size", this.calculatedSize,
                "bytes", bytes,
                "finished", finished,
                "type", "task",
                "filename", "",
                "filepath", "",
                "error", "",
                "count", count,
                "failed", failed,
                "tasks", array);
        try {
            LogUtil.i(TAG, "onFinish - " + finishObject);
            // The callback gets a copy parsed from the string, not the object built here; a parse
            // failure drops the result without notice.
            callback.onFinish(new JSONObject(finishObject.toString()));
        } catch (JSONException e) {
        }
    }

    /**
     * Item results (task not null) and job states (task null) both go through here; onJobStart and
     * the other job events pass null.
     */
    public void cbFinish(ItemTask task, ErrorState stateEx) {
        if (null != callback) {
            toCalculateSize();

            if (null != task) {
                // Child items are not reported on their own. Their results go out through the
                // parent's multiChildTasks in cbFinishMultiRange.
                if (MultiRangeState.Child == task.multiRangeState) {
                    return;
                }
                if (MultiRangeState.Parent == task.multiRangeState) {
                    if (task instanceof MultiRangeItemTask || task instanceof ClientMergeItemTask) {
                        cbFinishMultiRange(task);
                    }
                    return;
                }
                // 单回调过滤
                final boolean finished = ErrorState.Success == stateEx;
                // With callbackFinishFilter set, successful items are not reported on their own,
                // so only failures reach the callback.
                if (finished) {
                    this.calculatedBytes += task.bytesRead;
                    // 非失败，过滤回调
                    if (this.callbackFinishFilter) {
                        return;
                    }
                }

                final long bytes = getCallbackBytes();
                // 非内存模式且启用合并回调
                if (!task.downFile.base.rammode && useGroupCallback) {
                    finishedTaskMerger.append(task);
                }
                // 否则，立即回调
                else {
                    JSONObject finishObject = new JSONObject();
                    String errorMsg = "";
                    if (ErrorState.Success != stateEx) {
                        errorMsg = TextUtils.isEmpty(stateEx.desc) ? stateEx.name() : stateEx.desc;
                    }
                    append(finishObject,
                            "downloadid", this.task.base.downloadid,
                            "orbitid", this.task.orbitId.value(),
                            "code", (int) stateEx.code,
                            "size", this.calculatedSize,
                            "bytes", bytes,
                            "filename", task.downFile.filepath,
                            "filepath", task.downFile.filepathOrigin,
                            "finished", finished,
                            "type", "task",
                            "error", errorMsg,
                            "count", -1,
                            "failed", -1
                    );
                    try {
                        // In RAM mode the downloaded bytes go out in filebytes and the item's
                        // reference to them is cleared; the object itself is passed, not a string
                        // copy.
                        if (task.downFile.base.rammode) {
                            finishObject.putOpt("filebytes", task.bytes);
                            task.bytes = null;
                            LogUtil.i(TAG, "onFinish - " + finishObject);
                            callback.onFinish(finishObject);
                        } else {
                            LogUtil.i(TAG, "onFinish - " + finishObject);
                            callback.onFinish(new JSONObject(finishObject.toString()));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // 主回调
            else {
                // Pending batched item results are flushed first, so they reach the callback
                // before the job result.
                if (null != finishedTaskMerger) {
                    finishedTaskMerger.conclude();
                }
                JSONObject finishObject = new JSONObject();
                // Totals are filled in only when the state's fn matches JobSucDone's fn, ignoring
                // case; any other state reports -1 for size, bytes, count and failed.
                if (ErrorState.JobSucDone.fn.equalsIgnoreCase(stateEx.fn)) {
                    final long bytes = getCallbackBytes();
                    append(finishObject,
                            "size", this.calculatedSize,
                            "bytes", bytes,
                            "count", this.task.itemTasks.length,
                            "failed", this.task.failCnt.get());

                    // 通知进度插件下载完成
                    if (pluginReady) {
                        npPlugin.finish();
                    }
                } else {
                    append(finishObject, "size", -1L, "bytes", -1L, "count", -1, "failed", -1);
                }
                // finished needs the JobSucDone instance itself, while the totals check above
                // matches on fn; the error text prefers task.error when it is not empty.
                append(finishObject,
                        "downloadid", this.task.base.downloadid,
                        "orbitid", this.task.orbitId.value(),
                        "code", (int) stateEx.code,
                        "filename", stateEx.fn,
                        "filepath", stateEx.fn,
                        "finished", ErrorState.JobSucDone == stateEx,
                        "type", "job",
                        "error", TextUtils.isEmpty(this.task.error) ? stateEx.desc : this.task.error);

                // The status code is stored in reportInfo before the callback runs.
                this.task.reportInfo.status = stateEx.code;

                try {
                    LogUtil.i(TAG, "onFinish - " + finishObject);
                    callback.onFinish(new JSONObject(finishObject.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one batch entry from the item's finishState; an exception leaves the object with only
     * the keys put so far.
     */
    public JSONObject newTaskJson(ItemTask task) {
        JSONObject object = new JSONObject();
        try {
            final ErrorState stateEx = task.finishState;
            final boolean finished = ErrorState.Success == stateEx;
            String errorMsg = ErrorState.Success != stateEx ? TextUtils.isEmpty(stateEx.desc) ? stateEx.name() : stateEx.desc : "";
            append(object,
                    "code", (int) stateEx.code,
                    "filename", task.downFile.filepath,
                    "filepath", task.downFile.filepathOrigin,
                    "finished", finished,
                    "error", errorMsg
            );
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * Puts values as key, value pairs, with keys turned into strings. Example: five values give
     * pairs (0,1) and (2,3), and the fifth is ignored. A failing put stops the loop but keeps the
     * earlier keys.
     */
    private void append(JSONObject object, Object... values) {
        try {
            for (int i = 0, n = values.length - 1; i < n; i += 2) {
                object.put(String.valueOf(values[i]), values[i + 1]);
            }
        } catch (Exception e) {
        }
    }

}
