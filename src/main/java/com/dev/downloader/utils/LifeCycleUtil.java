package com.dev.downloader.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dev.downloader.thread.Worker;

/**
 * Counts the app's started activities; when the last one stops (the app goes to the background)
 * the running jobs are marked with an app switch (-205).
 */
public class LifeCycleUtil {
    private static int started;

    public static void registerLifeCycle(Context context) {
        Context app = context.getApplicationContext();
        if (!(app instanceof Application)) {
            return;
        }
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                started++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (started > 0 && --started == 0) {
                    LogUtil.i("LifeCycleUtil", "app to background");
                    Worker.getClientInstance().sendEmptyMessage(-205);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
