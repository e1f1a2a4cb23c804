/*
 * Wraps each call in two log lines and times it from just before proceed until the response
 * headers return or the call throws.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.utils.LogUtil;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * Logs each request (method, URL, Range) and its answer (code, length, time).
 */
public class LoggingInterceptor implements Interceptor {
    private static final String TAG = "Http";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.currentTimeMillis();
        LogUtil.i(TAG, "--> " + request.method() + " " + request.url());
        try {
            Response response = chain.proceed(request);
            // The URL and Range logged come from response.request(), which can differ from the
            // incoming request, for example after a redirect.
            LogUtil.i(TAG, "<-- " + response.code() + " " + response.request().url()
                    + " range=" + response.request().header("Range")
                    + " length=" + response.header("Content-Length")
                    + " (" + (System.currentTimeMillis() - start) + "ms)");
            return response;
        } catch (IOException e) {
            LogUtil.w(TAG, "<-- " + e + " " + request.url());
            // Rethrown unchanged, so the caller sees the same failure and logging is the only side
            // effect.
            throw e;
        }
    }
}
