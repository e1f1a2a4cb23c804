/*
 * An IOException, so an OkHttp call fails with it like any other connection error.
 */
package com.dev.downloader.exception;

import java.io.IOException;

/**
 * No usable network (or no Wi-Fi for a wifionly job) when a request is about to go out.
 */
public class NoNetworkException extends IOException {
    public NoNetworkException(String message) {
        super(message);
    }
}
