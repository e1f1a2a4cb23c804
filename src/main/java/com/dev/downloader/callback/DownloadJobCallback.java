/*
 * Two-method listener a download job reports through, one JSONObject per report.
 */
package com.dev.downloader.callback;

import org.json.JSONObject;

/**
 * The caller's callback: progress objects and finish objects (item, grouped or job results).
 */
public interface DownloadJobCallback {
    void onProgress(JSONObject json);

    void onFinish(JSONObject json);
}
