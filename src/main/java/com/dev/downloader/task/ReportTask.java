package com.dev.downloader.task;

import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.UniBaseUtil;

import org.json.JSONObject;

/**
 * Writes a job's start report (ids and device fields) and end report (result, counts, time, marks
 * and the per-code tallies) through LogUtil, so they reach the log file when logging is on.
 * Runs on the logger thread and never throws.
 */
public class ReportTask {

    private static final String TAG = ReportTask.class.getSimpleName();
    private final ReportInfo info;

    public ReportTask(ReportInfo info) {
        this.info = info;
    }

    public void start(boolean end) {
        try {
            if (!end) {
                UniBaseUtil.setOnStart(info);
            }
            final JSONObject json = info.toJson();
            json.put("event", end ? "end" : "start");
            if (end) {
                final GroupTask group = info.groupRef.get();
                if (group != null) {
                    json.put("success", group.sucCnt.get())
                            .put("failed", group.failCnt.get())
                            .put("time", group.timeConsumed)
                            .put("speed", group.speed);
                }
                info.record.appendResult(json);
            }
            LogUtil.i(TAG, (end ? "end report: " : "start report: ") + json);
        } catch (Throwable e) {
            LogUtil.e(TAG, "report failed: " + e);
        }
    }
}
