/* Stand-in for the open-chat client's answer callback (the library cannot be had). */
package com.netease.ntunisdk.openchat;

public interface OpenChatCallback {
    void onSuccess(String msg);

    void onFailed(int errorCode, String msg);
}
