/*
 * Runs in the app's own Robolectric environment. It builds an explicit intent for the entry
 * activity, named from the application's package, and adds two extras. It prints whether the
 * package manager reports that activity as exported, then creates the activity from the intent.
 * Last it prints the command type the activity read back and whether it is finishing.
 */
package com.netease.yysbwp.gb.wxapi;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays WeChat's part: starts <package>.wxapi.WXEntryActivity by its component name with a response. */
@RunWith(RobolectricTestRunner.class)
public class WeChatStartExample {
    @Test
    public void run() throws Exception {
        // Deriving the component from the running package keeps the test valid for any application
        // id; getActivityInfo throws when the manifest declares no such activity.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent()
                .setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"))
                .putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_sendauth_resp_token", "code-from-wechat");
        System.out.println("WeChat starts " + intent.getComponent().flattenToShortString()
                + ", exported=" + RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0).exported);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        System.out.println("entry activity got command type "
                + activity.getIntent().getIntExtra("_wxapi_command_type", 0)
                + ", finishing=" + activity.isFinishing());
    }
}
