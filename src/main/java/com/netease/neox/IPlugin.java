package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A plug-in of the engine's activity. The activity keeps a list of plug-ins and forwards its
 * lifecycle calls to each of them; getName tells the plug-ins apart.
 */
public interface IPlugin {
    void onCreate(Activity activity, Bundle savedInstanceState);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onRestart(Activity activity);

    void onStop(Activity activity);

    void onWindowFocusChanged(Activity activity, boolean hasFocus);

    void onNewIntent(Activity activity, Intent intent);

    void onSaveInstanceState(Activity activity, Bundle outState);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    // The engine forwards permission results without its activity.
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    String getName();

    void onBackPressed(Activity activity);
}
