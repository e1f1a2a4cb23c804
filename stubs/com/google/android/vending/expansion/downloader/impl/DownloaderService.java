/*
 * Stand-in for the expansion-file downloader library's DownloaderService (Google Play), which cannot be had here.
 * On start it asks the licence check (always refused here), records the refusal and stops; no network work.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.vending.licensing.LicenseChecker;

public abstract class DownloaderService extends Service {
    private boolean licenseRefused;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /** True once the licence check refused the download. */
    public boolean isLicenseRefused() {
        return licenseRefused;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        licenseRefused = !LicenseChecker.isLicensed(getPublicKey());
        // nothing is downloaded here, so the service stops either way
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * No binder is returned, so clients cannot bind; the library's service returns its messenger's
     * binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
