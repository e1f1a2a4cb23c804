/*
 * Shared resolver working in tiers: an IP literal is parsed directly, and a name is tried first in
 * the config host maps, then in HttpDnsModel2. Only when both give nothing does the system lookup
 * run on a pool thread, with the wait capped by timeout. A successful system answer is handed to
 * HttpDnsModel2.put, so a later lookup of the same name can be answered before the system resolver
 * is reached.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.exception.DnsTimeoutException;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Resolver of the primary client: IP literals as they are, then the config's host map, then the
 * job's earlier answers, else the system resolver bounded by the job's dns_timeout.
 */
public class OrbitClientDns implements Dns {
    private static final String TAG = "OrbitClientDns";
    public static final OrbitClientDns instance = new OrbitClientDns();

    private final ExecutorService executor = Executors.newCachedThreadPool(Untitles.threadFactory("OrbitDns", true));
    /**
     * Milliseconds to wait for a system lookup, default 5000. It is volatile because setTimeout
     * and lookup can run on different threads, and as one value on a shared instance the latest
     * setTimeout governs every later lookup.
     */
    private volatile long timeout = 5000;

    public void setTimeout(long ms) {
        timeout = ms;
    }

    static boolean isIpLiteral(String host) {
        return host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.contains(":");
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        if (isIpLiteral(hostname)) {
            return Arrays.asList(InetAddress.getAllByName(hostname));
        }
        List<InetAddress> result = ConfigModel2.lookupHost(hostname);
        if (result == null) {
            result = HttpDnsModel2.get(hostname);
        }
        if (result != null) {
            return result;
        }
        // Running the lookup as a Future is what lets the wait be bounded; on timeout the future
        // is cancelled and DnsTimeoutException is thrown.
        Future<List<InetAddress>> future = executor.submit(() -> Dns.SYSTEM.lookup(hostname));
        try {
            result = future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            LogUtil.e(TAG, hostname + " not resolved within " + timeout + "ms");
            throw new DnsTimeoutException("dns timeout: " + hostname);
        } catch (ExecutionException e) {
            // Unwraps the task's failure so callers get the resolver's own UnknownHostException;
            // any other cause is wrapped in one named after the host, keeping Dns.lookup's throws
            // clause.
            if (e.getCause() instanceof UnknownHostException) {
                throw (UnknownHostException) e.getCause();
            }
            throw (UnknownHostException) new UnknownHostException(hostname).initCause(e.getCause());
        } catch (InterruptedException e) {
            throw (UnknownHostException) new UnknownHostException(hostname).initCause(e);
        }
        // Only successful system answers are stored; a timeout or failure stores nothing, so the
        // next lookup asks the system again.
        HttpDnsModel2.put(hostname, result);
        return result;
    }
}
