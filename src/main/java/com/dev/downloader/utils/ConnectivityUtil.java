package com.dev.downloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

/**
 * Network state for the jobs; when a network comes back the jobs waiting for it are released
 * (NetworkTimeoutRetryUtil.recover).
 */
public class ConnectivityUtil {
    private static final String TAG = "ConnectivityUtil";
    private static ConnectivityManager cm;

    public static void init(Context context) {
        cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        cm.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                boolean wifi = isWifiAvailable();
                LogUtil.i(TAG, "network available, wifi=" + wifi);
                NetworkTimeoutRetryUtil.getInstance().recover(wifi);
            }

            @Override
            public void onLost(Network network) {
                LogUtil.w(TAG, "network lost");
            }
        });
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiAvailable() {
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
