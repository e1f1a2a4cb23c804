/*
 * Sends a job-type result for a given ErrorState straight to a DownloadJobCallback, with no
 * GroupTask needed; size, count and failed are -1, finished is false, and filename and filepath
 * both carry the state's fn.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;

import org.json.JSONObject;

/**
 * 回调工具
 */
public class CancelCallbackAdapter {
    /**
     * 以任务级结果回调给定状态
     */
    public static void callbackState(DownloadJobCallback callback, ErrorState state) {
        // Does nothing when callback or state is null; any exception is only printed.
        if (null != callback && null != state) {
            try {
                JSONObject finishObject = new JSONObject();
                finishObject.putOpt("code", (int) state.code);
                finishObject.putOpt("size", -1L);
                finishObject.putOpt("count", -1);
                finishObject.putOpt("failed", -1);
                finishObject.putOpt("filename", state.fn);
                finishObject.putOpt("filepath", state.fn);
                finishObject.putOpt("finished", false);
                finishObject.putOpt("type", "job");
                finishObject.putOpt("error", state.desc);
                callback.onFinish(finishObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
