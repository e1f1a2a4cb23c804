/* Stand-in for the Trident SDK's native-module loader (the SDK cannot be had): the stand-in has no native part. */
package com.linecorp.trident.android;

public class TridentNative {
    public static boolean loadNativeModules() {
        return true;
    }
}
