/*
 * Rewrites outgoing OkHttp requests that are tagged with both an ItemTask and a DownFile, passing
 * untagged requests through unchanged. It adds an ID header from the task's group, forces identity
 * encoding where raw byte offsets matter, and builds the Range header. It also records the
 * requested span on the task and forces list files past the HTTP cache.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.DownloadTypeUtil;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class HeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originRequest = chain.request();
        ItemTask task = originRequest.tag(ItemTask.class);
        DownFile df = originRequest.tag(DownFile.class);
        // Both tags are required; a request missing either is forwarded exactly as built.
        if (null == df || null == task) {
            return chain.proceed(originRequest);
        }
        Request.Builder newRequestBuilder = originRequest.newBuilder();
        // groupRef.get() may return null; then the ID header is simply omitted.
        final GroupTask group = task.groupRef.get();
        if (group != null) {
            newRequestBuilder.addHeader("X-Ntes-Orbit-ID", group.orbitId.value());
        }
        boolean isRangeDownload = DownloadTypeUtil.shouldContinueFromBreakPoint(df);
        boolean isGetMethod = originRequest.method().equalsIgnoreCase("GET");
        boolean first_last = DownloadTypeUtil.shouldFirstLast(df);
        boolean isHeadMethod = originRequest.method().equalsIgnoreCase("HEAD");
        boolean isPatchDownload = df.isPatchType();
        // Asking for identity encoding makes byte offsets and lengths refer to the uncompressed
        // file rather than to a compressed transfer.
        if (isHeadMethod || first_last || isPatchDownload) {
            newRequestBuilder.addHeader("Accept-Encoding", "identity");
        }

        // A multi-range parent sends its precomputed range list as-is; this branch takes priority
        // over resume and first/last ranges.
        if (MultiRangeState.Parent == task.multiRangeState && task.multiRange != null) { // 多段 range
            newRequestBuilder.addHeader("Range", "bytes=" + task.multiRange);
        } else if (isGetMethod && (isRangeDownload || first_last)) {   // get方式下载
            long start = 0;
            String endString = "";
            // Example: a partial temp file of 100 bytes plus first=200, last=500 gives start 300
            // and end 499, sending "bytes=300-499"; last is exclusive, hence the -1. Resume alone
            // sends an open-ended "bytes=100-".
            if (isRangeDownload) {
                start += df.tmpFileLength();
            }
            if (first_last) {
                start += df.first;
                endString = (df.last - 1) + "";
            }
            // The task records the span it asked for, e.g. "[300-499]".
            task.range = "[" + start + "-" + endString + "]";
            newRequestBuilder.addHeader("Range", "bytes=" + start + "-" + endString);
        }
        if (df.isListType()) {
            // List-type files always bypass the HTTP cache.
            newRequestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        return chain.proceed(newRequestBuilder.build());
    }
}
