/*
 * Builds request ids of the form "<session id>-<n>". The process-wide counter makes every id
 * unique across jobs, and the first id made gets n = 1.
 */
package com.dev.downloader.model;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request id sent as X-Ntes-Orbit-ID: the session id and a process-wide counter.
 */
public class OrbitId {
    private static final AtomicInteger COUNTER = new AtomicInteger(0);
    private final String value;

    private OrbitId(String value) {
        this.value = value;
    }

    public static OrbitId newInstance(SessionId sessionId) {
        return new OrbitId(sessionId.value() + "-" + COUNTER.incrementAndGet());
    }

    public String value() {
        return value;
    }
}
