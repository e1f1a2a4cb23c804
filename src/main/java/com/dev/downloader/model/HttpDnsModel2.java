/*
 * A static host-to-address cache that all tasks share within a job. Lookups fill it and resetFlag
 * empties it when a job ends. ConcurrentHashMap lets OkHttp threads read and write it at once, and
 * it rejects null hosts or address lists.
 */
package com.dev.downloader.model;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-job resolution cache of OrbitClientDns: a host is resolved once per job and the answer is
 * dropped when the job ends (resetFlag), so the next job resolves afresh.
 */
public class HttpDnsModel2 {
    private static final Map<String, List<InetAddress>> RESOLVED = new ConcurrentHashMap<>();

    public static List<InetAddress> get(String host) {
        return RESOLVED.get(host);
    }

    public static void put(String host, List<InetAddress> addresses) {
        RESOLVED.put(host, addresses);
    }

    public static void resetFlag() {
        RESOLVED.clear();
    }
}
