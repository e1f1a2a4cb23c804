/*
 * Checks that the manifest declares WXEntryActivity under the app's package plus .wxapi as
 * exported, and that starting it with a _wxapi_command_type extra finishes it at once while its
 * intent keeps the extra.
 */
package com.netease.yysbwp.gb.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void weChatStartsTheExportedEntryActivityWhichFinishes() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The component name is built from this package, so the activity must stay under
        // com.netease.yysbwp.gb.wxapi for getActivityInfo to find it.
        assertEquals("com.netease.yysbwp.gb", pkg);
        ComponentName name = new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity");
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0);
        assertTrue(info.exported);

        Intent intent = new Intent().setComponent(name).putExtra("_wxapi_command_type", 1);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(1, activity.getIntent().getIntExtra("_wxapi_command_type", 0));
    }
}
