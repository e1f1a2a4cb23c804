/*
 * Finds the mirror through the request's DownFile tag, then that file's job config, target URL and
 * current mirror index. Any missing link in that chain, or a mirror whose host is null or empty,
 * sends the request on untouched. Otherwise only the host and port of the request URL change
 * before the chain proceeds.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.LogUtil;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

import java.io.IOException;

/**
 * Applies a file's mirror index: the chosen mirror's host (host[:port]) takes the URL's place,
 * path and query kept. Files without a mirror go to their own host.
 */
public class HostTakePlaceInterceptor implements Interceptor {

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        DownFile df = request.tag(DownFile.class);
        ConfigModel2 config = df == null ? null : df.base.config;
        ConfigModel2.Mirror.Item item = config == null ? null : config.mirrorItem(df.targeturl, df.getMirrorIndex());
        if (item == null || item.host == null || item.host.isEmpty()) {
            return chain.proceed(request);
        }
        HttpUrl url = request.url();
        HttpUrl.Builder builder = url.newBuilder();
        // The last colon splits off a port only when it comes after any closing bracket:
        // "cdn.test:8080" gives host cdn.test and port 8080, while "[::1]" has its last colon
        // before ']' and is taken whole with the scheme's default port.
        int colon = item.host.lastIndexOf(':');
        if (colon > 0 && item.host.indexOf(']') < colon) {
            builder.host(item.host.substring(0, colon)).port(Integer.parseInt(item.host.substring(colon + 1)));
        } else {
            builder.host(item.host).port(HttpUrl.defaultPort(url.scheme()));
        }
        HttpUrl mirrored = builder.build();
        LogUtil.i("HostTakePlace", url.host() + ":" + url.port() + " -> " + item.host + " (mirror " + df.getMirrorIndex() + ")");
        return chain.proceed(request.newBuilder().url(mirrored).build());
    }
}
