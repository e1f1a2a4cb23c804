/* Stand-in for the UniSDK framework's init listener (the framework cannot be had). */
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
