/*
 * Stand-in for the sign-in SDK's entry point (com.netease.mpay.oversea), reached by reflection. In the game that
 * SDK sets Trident up for its own sign-in; here initLineGame hands Trident the activity and answers whether
 * Trident is initialized.
 */
package com.netease.mpay.oversea;

import android.app.Activity;

import com.linecorp.trident.android.binding.TridentSDK;

public class MpayOverseaApi {
    public static boolean initLineGame(Activity activity) {
        TridentSDK.setActivity(activity);
        TridentSDK sdk = TridentSDK.getInstance();
        return sdk != null && sdk.isInitialized();
    }
}
