/*
 * Checks that SdkDownload sets its two inner-mode props on construction, finishes init with code
 * 2, and reports the session and uid props only after setLoginStat(1); before that it answers
 * "not_login" and "".
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkDownloadTest {
    @Test
    public void initFinishesWithTwoAndLoginPropsShowAfterLogin() {
        SdkDownload sdk = new SdkDownload(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(1, SdkMgr.getInst().getPropInt("INNER_MODE_NO_PAY", 0));
        assertEquals(1, SdkMgr.getInst().getPropInt("INNER_MODE_SECOND_CHANNEL", 0));

        // A one-element array lets the lambda record the code it is called with.
        int[] code = {-1};
        sdk.init(c -> code[0] = c);
        assertEquals(2, code[0]);

        sdk.resetCommonProp();
        SdkMgr.getInst().setPropStr("SESSION", "s-1");
        SdkMgr.getInst().setPropStr("UIN", "u-1");
        // The props are set, yet without a login state the getters still answer the logged-out
        // values.
        assertEquals("not_login", sdk.getLoginSession());
        assertEquals("", sdk.getLoginUid());

        sdk.setLoginStat(1);
        assertEquals("s-1", sdk.getLoginSession());
        assertEquals("u-1", sdk.getLoginUid());
    }
}
