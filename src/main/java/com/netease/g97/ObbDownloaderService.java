/*
 * Supplies the expansion-file downloader base class with its salt, public key and alarm receiver
 * class; the base DownloaderService calls these getters and uses whatever they return.
 */
package com.netease.g97;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ObbDownloaderService extends DownloaderService {
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // replace with the app's own salt
    public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // Names ObbAlarmReceiver as the class the base downloader schedules its alarms for.
        return ObbAlarmReceiver.class.getName();
    }

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }
}
