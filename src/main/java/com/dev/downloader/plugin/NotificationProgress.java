/*
 * Shows one Android progress notification per job. Its id comes from the orbit id's hashCode, and
 * it is posted under a fixed tag. The caller checks ready() before using it. update() records the
 * percentage on every call but posts at most once per interval, except for the first post.
 * finish() posts at once, swapping the icon and removing the bar. The builder and its channel are
 * created lazily on the first post and reused, so each post replaces the same notification.
 */
package com.dev.downloader.plugin;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dev.downloader.utils.ContextRef;

/**
 * One progress notification per job (id from the orbit id), shown only when the app may post
 * notifications: shown on the first update, updated at most once per interval; on finish it stops
 * and shows the percentage the job reached.
 */
public class NotificationProgress {
    private static final String CHANNEL = "orbit_download";

    private final int id;
    private final long interval;
    private long lastUpdate;
    private int percent;
    private Notification.Builder builder;

    public NotificationProgress(String orbitId, long intervalMs) {
        this.id = orbitId.hashCode();
        this.interval = intervalMs;
    }

    private static NotificationManager manager() {
        Context context = ContextRef.get();
        return context == null ? null : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Needs notifications enabled for the app; on API 33 and later the POST_NOTIFICATIONS runtime
     * permission must also be granted.
     */
    public boolean ready() {
        Context context = ContextRef.get();
        NotificationManager nm = manager();
        if (nm == null || !nm.areNotificationsEnabled()) {
            return false;
        }
        return Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public void update(long bytes, long total) {
        // The percentage is kept even when the post is throttled, so finish() shows the latest
        // figure: 30 of 120 bytes gives 25%, and an unknown total gives 0%.
        percent = total > 0 ? (int) Math.min(100, bytes * 100 / total) : 0;
        long now = System.currentTimeMillis();
        // A null builder means nothing has been shown yet, so the first update always posts.
        if (builder != null && now - lastUpdate < interval) {
            return;
        }
        lastUpdate = now;
        post(builder().setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true)
                .setContentText(percent + "%").setProgress(100, percent, total <= 0));
    }

    public void finish() {
        post(builder().setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(false)
                .setContentText(percent + "%").setProgress(0, 0, false));
    }

    private Notification.Builder builder() {
        if (builder == null) {
            Context context = ContextRef.get();
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26 and later a channel is required; low importance shows the notification
                // without sound.
                manager().createNotificationChannel(new NotificationChannel(CHANNEL, "Download", NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(context, CHANNEL);
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setOnlyAlertOnce(true);
        }
        return builder;
    }

    private void post(Notification.Builder b) {
        NotificationManager nm = manager();
        if (nm != null) {
            nm.notify(CHANNEL, id, b.build());
        }
    }
}
