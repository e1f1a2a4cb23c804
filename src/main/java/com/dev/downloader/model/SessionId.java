/*
 * Builds a job run id as the current milliseconds followed by six digits of random padding. For
 * example, a draw of 42 gives the suffix "000042", so the id always has the same length for a
 * given clock width.
 */
package com.dev.downloader.model;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Id of one job run: start time plus six random digits.
 */
public class SessionId {
    private final String value;

    private SessionId(String value) {
        this.value = value;
    }

    public static SessionId newInstance() {
        return new SessionId(System.currentTimeMillis() + String.format("%06d", ThreadLocalRandom.current().nextInt(1000000)));
    }

    public String value() {
        return value;
    }
}
