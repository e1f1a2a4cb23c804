/*
 * Runs one download job built from a JSON description, with one ItemTask per file. check validates
 * the parameters before start, and start runs the network test, config lookup, local file check,
 * mirror distribution and multi-range merging, then launches every item. Each item reports through
 * the shared StatePlusCallback, which forwards to a CallbackAdapter. Item results arrive in
 * taskDone(ErrorState), which counts them and reports the job outcome once all are finished. The
 * private taskDone then computes the elapsed time and speed, sends the end report and notifies
 * taskDoneCallback. state moves from PENDING to RUNNING when the job starts, and to PENDING_BREAK
 * on a forced cancel.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.adapter.CallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.model.OrbitId;
import com.dev.downloader.model.RamLimitCount;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.model.SessionId;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.MultiRangeClientMerger3;
import com.dev.downloader.utils.PlMirrorDistribution4;
import com.dev.downloader.utils.TimeRecordUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GroupTask {
    private static final String TAG = "GroupTask";
    private final DownloadJobCallback jobCallback;
    private final StatePlusCallback stateCallback;
    /**
     * Updated atomically by item completions. finishCnt decides when the job is complete, and
     * failCnt decides whether it failed.
     */
    public final AtomicInteger finishCnt = new AtomicInteger(0);
    public final AtomicInteger sucCnt = new AtomicInteger(0);
    public final AtomicInteger failCnt = new AtomicInteger(0);
    public int order;
    public BaseModel base;
    public ItemTask[] itemTasks;
    public float speed;
    public SessionId sessionId;
    public OrbitId orbitId;

    public ReportInfo reportInfo;

    /**
     * Marks a job stopped by cancelForException. It also keeps that cancel from running twice.
     */
    public static final int PENDING_BREAK = 12;
    public static final int RUNNING = -1;
    public static final int PENDING = -100;

    public int state = PENDING;
    public String error = "";
    public long timeConsumed = 0;
    public RamLimitCount ramLimit;
    private LocalFileCheckTask fileCheckTask;
    private TaskDoneCallback taskDoneCallback;

    public GroupTask(JSONObject json, DownloadJobCallback jobCallback) {
        // Taken from a static counter starting at 0, so each instance gets the next number in
        // creation order.
        this.order = orderGen.getAndIncrement();
        this.sessionId = SessionId.newInstance();
        this.orbitId = OrbitId.newInstance(this.sessionId);
        this.base = BaseModel.newInstance(json);
        this.jobCallback = jobCallback;
        this.fileCheckTask = new LocalFileCheckTask();
        List<DownFile> list = DownFile.newInstances(base, json);
        // The callback is created before the items so every ItemTask gets the same instance. When
        // the JSON yields no files, itemTasks stays null and check reports it.
        stateCallback = newCallback();
        if (!list.isEmpty()) {
            itemTasks = new ItemTask[list.size()];
            int index = 0;
            for (DownFile it : list) {
                itemTasks[index] = new ItemTask(it, this);
                itemTasks[index].setCallback(stateCallback);
                ++index;
            }
        }
        reportInfo = ReportInfo.newInstance(this, json);
        if (base.logopen) {
            LogUtil.setLFOpen();
        }
    }

    public void setTaskDoneCallback(TaskDoneCallback taskDoneCallback) {
        this.taskDoneCallback = taskDoneCallback;
    }

    /**
     * Returns Ready when all checks pass. Otherwise it returns InvalidParams, or
     * InternalMemoryNotEnoughForJob when the RAM limit fails. Each failing check overwrites error,
     * so only the last message survives. With fastFail it also reports the finish and ends the
     * job.
     */
    public ErrorState check(boolean fastFail) {
        ErrorState state = ErrorState.InvalidParams;
        boolean success = true;
        if (itemTasks == null || itemTasks.length <= 0) {
            LogUtil.e(TAG, error = "invalid downfile or downlist");
            success = false;
        }
        long totalBytes = 0;
        long minBytes = Long.MAX_VALUE;
        long maxBytes = 0;
        if (success) {
            final Set<String> seen = new HashSet<>();
            base.print();
            if (itemTasks != null && itemTasks.length > 0) {
                for (ItemTask it : itemTasks) {
                    DownFile file = it.downFile;
                    // error is reassigned for every file. A file that passes leaves it empty, and
                    // the first failing file ends the loop with its message kept.
                    error = file.check();
                    final String code = file.simpleHashCode();
                    // Files with the same simpleHashCode only cause a warning. They are still
                    // accepted.
                    if (seen.contains(code)) {
                        LogUtil.w(TAG, "It may contain identical tasks: " + file);
                    }
                    if ((success = TextUtils.isEmpty(error))) {
                        seen.add(code);
                        long size = file.size();
                        totalBytes += size;
                        minBytes = Math.min(minBytes, size);
                        maxBytes = Math.max(maxBytes, size);
                    } else {
                        break;
                    }
                }
            }
            seen.clear();
        }
        if (success) {
            if (!TextUtils.isEmpty(base.dltFilelist)) {
                // For example, a count of 10 with offset 2 needs at least 8 items, so 5 items fail
                // this test.
                if (base.dltCount <= 0 || (base.dltCount - base.dltOffset) > itemTasks.length) {
                    LogUtil.e(TAG, error = "invalid [count] in downlist");
                }
                if (base.dltOffset < 0) {
                    LogUtil.e(TAG, error = "invalid [offset] in downlist");
                }
                if (!base.dltValid) {
                    LogUtil.e(TAG, error = "invalid [count] or [offset] in downlist");
                }
            }
            if (TextUtils.isEmpty(base.projectid)) {
                LogUtil.e(TAG, error = "invalid param [projectid], [projectid] is required");
            }
            if (TextUtils.isEmpty(base.downloadid)) {
                LogUtil.e(TAG, error = "invalid param [downloadid], [downloadid] is required");
            }
            if (base.priority < 1 || base.priority > 9) {
                LogUtil.e(TAG, error = "invalid param [priority]: " + base.priority + ", which should be [1,9]");
            }
            if (TextUtils.isEmpty(base.getType()) || base.invalidInitType) {
                LogUtil.e(TAG, error = "invalid param [type], [type] is required and [type] must be one of patch/list/other");
            }
            // RAM mode cannot be combined with finish filtering, counting or interval callbacks.
            // The RamLimitCount created here is later handed to every item in start.
            if (base.rammode) {
                if (!base.callbackFinishFilter && base.callbackFinishCount <= 0 && base.callbackFinishInterval <= 0) {
                    ramLimit = new RamLimitCount(this);
                    if (!ramLimit.check()) {
                        state = ErrorState.InternalMemoryNotEnoughForJob;
                        LogUtil.e(TAG, error = "ram limit [" + base.ramlimit + "] exceed");
                    }
                } else {
                    LogUtil.e(TAG, error = "invalid param, [rammode] cannot be used with [callback_finish_filter] or [callback_finish_count] or [callback_finish_interval]");
                }
            }
            // The final result depends only on whether any check left a message in error.
            success = TextUtils.isEmpty(error);
        }
        if (!success) {
            // Without fastFail no callback or end report is sent, and the caller must handle the
            // failure.
            if (fastFail) {
                if (stateCallback != null) {
                    stateCallback.callbackAdapter.cbFinish(null, state);
                }
                taskDone();
            }
        } else {
            LogUtil.i(TAG,
                    "Downfile Count=" + itemTasks.length
                            + " Bytes=" + totalBytes
                            + " MinBytes=" + minBytes
                            + " MaxBytes=" + maxBytes
                            + " AvgBytes=" + totalBytes / itemTasks.length);
        }
        return success ? ErrorState.Ready : state;
    }

    public void checkFail(String error, ErrorState finishState) {
        this.error = error;
        if (stateCallback != null) {
            stateCallback.callbackAdapter.cbFinish(null, finishState);
        }
    }

    public void checkFail(String error) {
        checkFail(error, ErrorState.InvalidParams);
    }


    /**
     * The three marks are read back later: reportInfo's for localCheckTime, and this and
     * "GroupTask" in taskDone for the elapsed time.
     */
    public void start() {
        TimeRecordUtil.mark("GroupTask");
        TimeRecordUtil.mark(this);
        TimeRecordUtil.mark(reportInfo);
        Worker.getLoggerInstance().reportOnStart(reportInfo);
        if (stateCallback != null) {
            stateCallback.onJobStart();
            // When wifionly is set, a cellular connection counts as no network. The job is then
            // finished as a network failure without starting any item.
            if (!ConnectivityUtil.isNetworkAvailable() || (base.wifionly && !ConnectivityUtil.isWifiAvailable())) {
                stateCallback.onNetworkLost();
                stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobFailDoneForNetwork);
                taskDone();
                return;
            }
        }
        OrbitClientDns.instance.setTimeout(base.dnsTimeout);

        if (stateCallback != null) {
            stateCallback.onLocalCheck();
        }
        if (itemTasks != null && itemTasks.length > 0) {
            final ConfigModel2 config = itemTasks[0].downFile.base.fetchConfig();
            // A default config is reported once as CfgFileDownloadFailed, guarded by
            // didStateCallback. The job still continues with that config.
            if (config != null && config.useDefault) {
                if (stateCallback != null && !config.didStateCallback) {
                    config.didStateCallback = true;
                    stateCallback.callbackAdapter.cbFinish(null, ErrorState.CfgFileDownloadFailed);
                }
            }
        }
        // When the local check returns true, start stops here and this method starts no item.
        if (fileCheckTask.check(this)) {
            return;
        }
        // Mirror distribution must run before merging, and both must finish before any item
        // starts.
        PlMirrorDistribution4.distribute(this);
        MultiRangeClientMerger3.process(this);
        reportInfo.localCheckTime = (int) TimeRecordUtil.getConsumedMilSec(reportInfo);
        if (stateCallback != null) {
            stateCallback.onRequestStart();
        }
        if (itemTasks != null && itemTasks.length > 0) {
            for (ItemTask itemTask : itemTasks) {
                itemTask.startTask(ramLimit);
            }
        }
    }

    /**
     * Does nothing to items or the report when there are no items. The file check is still
     * cancelled.
     */
    public void cancel() {
        if (fileCheckTask != null) {
            fileCheckTask.cancel();
        }
        if (itemTasks != null && itemTasks.length > 0) {
            for (ItemTask itemTask : itemTasks) {
                itemTask.cancel();
            }
            if (stateCallback != null) {
                stateCallback.onError(null, ErrorState.Cancel);
            }
            reportInfo.status = ErrorState.JobCancel.code;
        }
    }

    public void cancelForNotEnoughSpace() {
        cancelForException(ErrorState.JobFailDoneForStorage, ErrorState.SpaceNotEnough);
    }

    public void cancelForNetworkBreak() {
        cancelForException(ErrorState.JobFailDoneForNetwork, ErrorState.LinkError);
    }

    /**
     * Runs at most once, because state becomes PENDING_BREAK. Each item's finishState is set after
     * cancel, so itemErr replaces any state cancel wrote. Every item not yet successful counts as
     * failed: for example, 10 items with 4 successes gives failCnt 6.
     */
    private void cancelForException(ErrorState jobErr, ErrorState itemErr) {
        if (itemTasks != null && itemTasks.length > 0) {
            if (PENDING_BREAK != state) {
                state = PENDING_BREAK;
                for (ItemTask it : itemTasks) {
                    it.cancel();
                    it.finishState = itemErr;
                }
                failCnt.set(itemTasks.length - sucCnt.get());
                if (stateCallback != null) {
                    stateCallback.callbackAdapter.cbFinish(null, jobErr);
                    taskDone();
                }
            }
        }
    }


    private StatePlusCallback newCallback() {
        return new StatePlusCallback();
    }

    /**
     * A Cancel state skips counting and goes straight to the final report. Any other state is
     * counted, and the method returns until the last item arrives: with 3 items, only the third
     * call reaches the report.
     */
    public void taskDone(ErrorState state) {
        if (ErrorState.Cancel == state) {
            LogUtil.i(TAG, "Cancel");
        } else {
            if (ErrorState.Success != state) {
                failCnt.incrementAndGet();
            } else {
                sucCnt.incrementAndGet();
            }
            if (finishCnt.incrementAndGet() < itemTasks.length) {
                return;
            }
        }
        if (stateCallback != null) {
            stateCallback.callbackAdapter.cbProgress();
            if (failCnt.get() > 0 || ErrorState.Cancel == state) {
                if (ErrorState.Cancel == state) {
                    // A job that never left PENDING was only queued, so it is reported as
                    // JobQueueClear rather than JobCancel.
                    stateCallback.callbackAdapter.cbFinish(null, PENDING != this.state ? ErrorState.JobCancel : ErrorState.JobQueueClear);
                } else {
                    stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobFailDone);
                }
            } else {
                stateCallback.callbackAdapter.cbFinish(null, ErrorState.JobSucDone);
            }
        }
        taskDone();
    }

    /**
     * Ends the job. It adds the time since this job's mark to timeConsumed. If the result is still
     * zero or less, it falls back to the time since the shared "GroupTask" mark, which every start
     * resets.
     */
    private void taskDone() {
        timeConsumed += TimeRecordUtil.getConsumedMilSec(this);
        if (0 >= timeConsumed) {
            timeConsumed = TimeRecordUtil.getConsumedMilSec("GroupTask");
        }
        doOnEnd();
        Worker.getLoggerInstance().reportOnEnd(reportInfo);
        if (taskDoneCallback != null) {
            taskDoneCallback.onDone();
        }
    }

    private void doOnEnd() {
        if (itemTasks != null && itemTasks.length > 0) {
            long totalBytes = 0;
            long transferBytes = 0;
            for (ItemTask task : itemTasks) {
                totalBytes += task.bytesTotal;
                transferBytes += task.bytesTransfer;
            }
            float cSpeed = 0.f;
            if (0 != transferBytes) {
                // Bytes per second. For example, 5,000,000 bytes in 2000 ms gives 2,500,000. It
                // stays 0 when nothing was transferred or no time was recorded.
                if (0 < timeConsumed) {
                    cSpeed = (float) (transferBytes / ((double) timeConsumed) * 1000);
                }
            }
            speed = cSpeed;
            LogUtil.i(TAG,
                    "Finish Count=" + itemTasks.length
                            + " Bytes=" + totalBytes
                            + " Success=" + sucCnt.get()
                            + " DownBytes=" + transferBytes
                            + " DownCost=" + (timeConsumed / 1000.)
                            + " DownSpeed=" + speed);
            HttpDnsModel2.resetFlag();
        }
    }


    public void appSwitch() {
        if (reportInfo != null) {
            reportInfo.app_switch = 1;
        }
    }

    private static final AtomicInteger orderGen = new AtomicInteger(0);

    /**
     * An inner class, so it reads this job's jobCallback, state and reportInfo directly.
     */
    class StatePlusCallback implements StateCallback {
        final CallbackAdapter callbackAdapter;

        StatePlusCallback() {
            this.callbackAdapter = new CallbackAdapter(GroupTask.this, jobCallback);
        }

        @Override
        public void onProgress() {
            callbackAdapter.onProgress();
        }

        @Override
        public void onFinish(ItemTask task) {
            callbackAdapter.onFinish(task);
        }

        @Override
        public void onError(ItemTask task, ErrorState status) {
            callbackAdapter.onError(task, status);
        }

        @Override
        public void onJobStart() {
            // Only the first call while PENDING forwards the start and switches to RUNNING. Later
            // calls do nothing.
            if (PENDING == state) {
                callbackAdapter.onJobStart();
                state = RUNNING;
            }
        }

        @Override
        public void onLocalCheck() {
            callbackAdapter.onLocalCheck();
        }

        @Override
        public void onRequestStart() {
            callbackAdapter.onRequestStart();
        }

        @Override
        public void onNetworkLost() {
            callbackAdapter.onNetworkLost();
        }

        @Override
        public void onDownloadRetry(short retryCount) {
            callbackAdapter.onDownloadRetry(retryCount);
            // The recorded retry count is capped at 2. For example, retryCount 5 is reported as 2.
            reportInfo.dl_retry = (short) Math.min(2, retryCount);
        }

        @Override
        public void onSpaceNotEnough() {
            callbackAdapter.onSpaceNotEnough();
        }
    }
}
