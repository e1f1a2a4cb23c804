/*
 * Single-method hook that consumes an OkHttp response, letting read failures escape as
 * IOException.
 */
package com.dev.downloader.callback;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

/**
 * Reads a response body into its item; true when the whole body was stored.
 */
public interface ResponseIoCallback {
    boolean onResponse(Call call, Response response) throws IOException;
}
