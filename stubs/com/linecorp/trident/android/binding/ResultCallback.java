/* Stand-in for the Trident SDK's success/error callback (the SDK cannot be had). */
package com.linecorp.trident.android.binding;

public interface ResultCallback {
    void onResult(boolean isSuccess, TridentError error);
}
