/*
 * Measures the time between mark and a later read for any key object, keeping start times in one
 * static map. Each read removes the mark, so a second read without a new mark gives "None".
 */
package com.dev.downloader.utils;

import android.text.TextUtils;

import java.util.HashMap;

public class TimeRecordUtil {

    private static final String TAG = "TimeRecord";

    private static HashMap<Object, Long> timeMap = new HashMap<>();

    public static void mark(Object key) {
        timeMap.put(key, System.currentTimeMillis());
    }

    public static String get(Object key) {
        final long milSec = getConsumedMilSec(key);
        if (milSec < 0) {
            return "None";
        } else {
            // Above 10 s the result is whole seconds: 12345 ms gives "12s", while 9000 ms gives
            // "9000ms".
            return (milSec > 10000) ? (milSec / 1000) + "s" : milSec + "ms";
        }
    }

    public static long getConsumedMilSec(Object key) {
        long consumedMilSec = -1;
        // Gives -1 when the key was never marked or has already been read.
        final Long lastTime = timeMap.remove(key);
        if (lastTime != null) {
            consumedMilSec = System.currentTimeMillis() - lastTime;
        }
        return consumedMilSec;
    }

    public static void print(Object key) {
        print(key, null);
    }

    public static void print(Object key, String additionalStr) {
        if (TextUtils.isEmpty(additionalStr)) {
            LogUtil.i(TAG, "" + key + " consume: " + get(key));
        } else {
            LogUtil.i(TAG, "" + key + " " + additionalStr + ": " + get(key));
        }
    }
}
