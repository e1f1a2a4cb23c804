/*
 * Stand-in for the UniSDK framework's manager (the framework cannot be had): the one props store that every
 * channel shares, and the host listener that channel results reach. The host (example or test) sets the props
 * CHANNEL, APP_CHANNEL and BASE_VERSION and the listener.
 */
package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

public class SdkMgr {
    /** What the host hears of a channel: the callback's name and its argument. */
    public interface HostListener {
        void onSdkResult(String method, Object value);
    }

    private static final SdkMgr INST = new SdkMgr();
    private final Map<String, String> props = new HashMap<>();
    private HostListener hostListener;

    public static SdkMgr getInst() {
        return INST;
    }

    public static String getBaseVersion() {
        return INST.getPropStr("BASE_VERSION");
    }

    public String getChannel() {
        String channel = getPropStr("CHANNEL");
        return channel == null ? "" : channel;
    }

    public String getAppChannel() {
        return getPropStr("APP_CHANNEL");
    }

    public synchronized String getPropStr(String key) {
        return props.get(key);
    }

    public synchronized void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public int getPropInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getPropStr(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setPropInt(String key, int value) {
        setPropStr(key, String.valueOf(value));
    }

    synchronized void removeProps(String... keys) {
        for (String key : keys) {
            props.remove(key);
        }
    }

    public void setHostListener(HostListener listener) {
        hostListener = listener;
    }

    void report(String method, Object value) {
        UniSdkUtils.i("SdkMgr", method + ": " + value);
        HostListener listener = hostListener;
        if (listener != null) {
            listener.onSdkResult(method, value);
        }
    }
}
