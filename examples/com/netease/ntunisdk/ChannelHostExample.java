package com.netease.ntunisdk;

import android.app.Activity;

import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays the UniSDK framework's part: sets the channel props, builds each channel and calls it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelHostExample {
    @Test
    public void downloadChannel() {
        SdkMgr mgr = SdkMgr.getInst();
        mgr.setPropStr("CHANNEL", "download");
        mgr.setPropStr("APP_CHANNEL", "example_store");
        mgr.setPropStr("BASE_VERSION", "2.8.1");
        mgr.setHostListener((method, value) -> System.out.println("[download] host heard " + method + ": " + value));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SdkDownload sdk = new SdkDownload(activity);
        sdk.init(code -> System.out.println("[download] init finished with " + code));
        System.out.println("[download] channel " + sdk.getChannel() + ", sdk version " + sdk.getSDKVersion()
                + ", unisdk version " + sdk.getUniSDKVersion() + ", app channel " + mgr.getAppChannel()
                + ", base version " + SdkMgr.getBaseVersion());
        System.out.println("[download] INNER_MODE_NO_PAY=" + mgr.getPropInt("INNER_MODE_NO_PAY", 0)
                + " INNER_MODE_SECOND_CHANNEL=" + mgr.getPropInt("INNER_MODE_SECOND_CHANNEL", 0));
        System.out.println("[download] before login: session=" + sdk.getLoginSession()
                + " uid='" + sdk.getLoginUid() + "'");
        mgr.setPropStr("SESSION", "session-from-login");
        mgr.setPropStr("UIN", "player-42");
        sdk.setLoginStat(1);
        System.out.println("[download] after login: session=" + sdk.getLoginSession() + " uid=" + sdk.getLoginUid());
    }
}
