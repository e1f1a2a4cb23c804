/*
 * Tests that the OBB alarm receiver starts ObbDownloaderService only while the main expansion file
 * is absent, and that the started service, refused a licence, stops itself.
 */
package com.netease.g97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObbAlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives the app an external storage directory before each test so getObbDir has storage to
     * resolve against.
     */
    @Before
    public void mountSharedStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /**
     * Sends an explicit broadcast to the receiver, runs the main looper so it is handled, and
     * returns the service it started, or null.
     */
    private Intent alarm() {
        app.sendBroadcast(new Intent(app, ObbAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void alarmStartsTheServiceOnlyWhileTheMainExpansionFileIsMissing() throws Exception {
        assertEquals(ObbDownloaderService.class.getName(), alarm().getComponent().getClassName());
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // The name follows main.<versionCode>.<package>.obb; once that file exists the alarm
        // starts nothing.
        assertTrue(new File(app.getObbDir(), "main." + version + "." + app.getPackageName() + ".obb").createNewFile());
        assertNull(alarm());
    }

    @Test
    public void startedServiceIsRefusedTheLicenceAndStops() {
        // create then startCommand with flags 0 and start id 1 runs one start with the alarm's
        // intent.
        ObbDownloaderService service = Robolectric.buildService(ObbDownloaderService.class, alarm())
                .create().startCommand(0, 1).get();
        assertTrue(service.isLicenseRefused());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
