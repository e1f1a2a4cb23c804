/*
 * Stand-in for the sign-in SDK's WeChat entry activity (com.netease.mpay.oversea), which cannot be had.
 * It only takes the intent it was started with and finishes, as the real one does once it has handed the
 * intent to WeChat's API.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WeChatEntryActivity extends Activity {
    protected Intent receivedIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        receivedIntent = intent;
        finish();
    }
}
