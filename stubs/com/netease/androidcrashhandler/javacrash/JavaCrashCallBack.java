/*
 * Stand-in for the crash-hunter kit's Java crash callback (com.netease.androidcrashhandler), an outside SDK
 * that cannot be had. The kit calls it from its uncaught-exception handler with the crash.
 */
package com.netease.androidcrashhandler.javacrash;

public interface JavaCrashCallBack {
    void crashCallBack(Throwable throwable);
}
