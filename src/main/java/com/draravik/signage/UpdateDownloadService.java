/*
 * Foreground service that, on each start, posts a download notification, reads the APK URL and
 * expected SHA-256 from the intent extras, and starts a thread running DispatchRunnable with both.
 * A blank or missing extra stops the service at once. The static downloadState is checked first so
 * that a second start during a download does not start another thread. This class only reads that
 * field.
 */
package com.draravik.signage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import unnamed.DispatchRunnable;
import unnamed.NotificationHelper;

/**
 * Foreground service that downloads a pending update's APK on a background thread.
 */
public final class UpdateDownloadService extends Service {

    /** Current download state, e.g. "idle" or "downloading". */
    public static volatile String downloadState = "idle";

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android 8.0, API 26, so older versions skip
        // creating one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationHelper.prepareUpdateChannel();
            NotificationChannel channel = NotificationHelper.createUpdateChannel();
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = NotificationHelper.newNotificationBuilder(this)
                .setContentTitle("Downloading update")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        // Called before the extras are checked, so even a start with bad extras shows the
        // notification before stopSelf; 43 is the ID the notification is posted under.
        startForeground(43, notification);

        // After a sticky restart Android may pass a null intent, which leaves both values null and
        // stops the service without a restart.
        String apkUrl = intent != null ? intent.getStringExtra("apkUrl") : null;
        String sha256 = intent != null ? intent.getStringExtra("sha256") : null;
        if (apkUrl == null || kotlin.text.StringsKt.isBlank(apkUrl)
                || sha256 == null || kotlin.text.StringsKt.isBlank(sha256)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // A start that arrives while a download is in progress returns without starting a new
        // thread.
        if (downloadState.equals("downloading")) {
            return START_STICKY;
        }

        Thread thread = new Thread(new DispatchRunnable(this, apkUrl, sha256, 5));
        thread.start();
        return START_STICKY;
    }
}
