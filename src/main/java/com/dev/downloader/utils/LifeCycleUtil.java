package com.dev.downloader.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dev.downloader.thread.Worker;

/**
 * Counts the app's started activities; when the last one stops (the app goes to the background)
 * the running jobs are marked with an app switch (-205). The activity init is given counts from
 * the start, as it is running already (or is counted once when it starts, if init came from its
 * onCreate).
 */
public class LifeCycleUtil {
    private static int started;
    private static Activity initActivity;

    public static void registerLifeCycle(Context context) {
        Context app = context.getApplicationContext();
        if (!(app instanceof Application)) {
            return;
        }
        if (context instanceof Activity) {
            initActivity = (Activity) context;
            started = 1;
        }
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (activity == initActivity) {
                    initActivity = null;
                    return;
                }
                started++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity == initActivity) {
                    initActivity = null;
                }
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
