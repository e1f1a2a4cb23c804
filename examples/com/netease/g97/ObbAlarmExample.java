/*
 * Plays the alarm's part: it broadcasts to ObbAlarmReceiver, idles the main looper so the receiver
 * runs, and takes the service Intent the receiver started. That Intent then builds
 * ObbDownloaderService, which is created and given one start command before its key, salt, alarm
 * receiver name and licence state are printed.
 */
package com.netease.g97;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Plays the system's part: fires the download service's alarm at ObbAlarmReceiver, then runs the service it started. */
@RunWith(RobolectricTestRunner.class)
public class ObbAlarmExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers an external directory with the shadow environment before the obb folder is
        // read and listed.
        ShadowEnvironment.addExternalDir("sdcard");
        System.out.println("obb folder " + app.getObbDir() + " holds " + Arrays.toString(app.getObbDir().list()));
        app.sendBroadcast(new Intent(app, ObbAlarmReceiver.class));
        // The broadcast is only queued until the main looper idles; without this the receiver has
        // not run and no started service is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("alarm -> ObbAlarmReceiver started " + started.getComponent().flattenToShortString());
        // startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1, after create.
        ObbDownloaderService service = Robolectric.buildService(ObbDownloaderService.class, started)
                .create().startCommand(0, 1).get();
        System.out.println("service key " + service.getPublicKey() + ", salt "
                + Arrays.toString(service.getSALT()) + ", alarm receiver "
                + service.getAlarmReceiverClassName());
        System.out.println("licence refused=" + service.isLicenseRefused()
                + ", stopped itself=" + shadowOf(service).isStoppedBySelf());
    }
}
