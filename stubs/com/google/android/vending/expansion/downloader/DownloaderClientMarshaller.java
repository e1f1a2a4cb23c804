/*
 * Stand-in for the expansion-file downloader library's DownloaderClientMarshaller (Google Play), which cannot be had
 * here. It starts the download service when the app's main expansion file is missing from its obb folder.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        String pkg = context.getPackageName();
        int version = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        if (new File(context.getObbDir(), "main." + version + "." + pkg + ".obb").isFile()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        // The passed intent goes unused; the library hands it on to the service for its
        // notifications.
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }
}
