/*
 * Network presence is checked first for every request; the Wi-Fi rule applies only to requests
 * carrying a DownFile tag whose job sets wifionly. Both failures throw before proceed, so no
 * connection is attempted.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.exception.NoNetworkException;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.ConnectivityUtil;
import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

/**
 * Fails a request at once when there is no network, or no Wi-Fi for a wifionly job.
 */
public class NetworkCheckInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (!ConnectivityUtil.isNetworkAvailable()) {
            throw new NoNetworkException("no network");
        }
        // Requests without a DownFile tag skip the Wi-Fi rule and need only some network.
        DownFile df = chain.request().tag(DownFile.class);
        if (df != null && df.base.wifionly && !ConnectivityUtil.isWifiAvailable()) {
            throw new NoNetworkException("no wifi for a wifionly job");
        }
        return chain.proceed(chain.request());
    }
}
