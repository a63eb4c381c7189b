/*
 * Runs a remote connection as a foreground service. Each start command shows the notification,
 * reads the saved remote token and launches a worker thread only when none is alive, while
 * onDestroy sets stopRequested and destroys tunnelProcess.
 */
package com.draravik.signage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import unnamed.ActionRunnable;
import unnamed.NotificationHelper;

public final class RemoteTunnelService extends Service {
    public volatile boolean stopRequested;
    public Process tunnelProcess;
    public Thread tunnelThread;
    public static volatile String status = "stopped";

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationHelper.init();
            NotificationChannel createChannel = NotificationHelper.createChannel();
            getSystemService(NotificationManager.class).createNotificationChannel(createChannel);
        }
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public void onDestroy() {
        this.stopRequested = true;
        Process process = this.tunnelProcess;
        if (process != null) {
            process.destroy();
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        Notification build = NotificationHelper.builder(this).setContentTitle("Remote Connection active").setSmallIcon(android.R.drawable.stat_sys_download_done).build();
        // The service enters the foreground before the token check, so even a start that stops at
        // once has shown its notification.
        startForeground(42, build);
        String remoteToken = new SignageSettings(this).getRemoteToken();
        if (kotlin.text.StringsKt.isBlank(remoteToken)) {
            stopSelf();
            // 2 is START_NOT_STICKY: with no token, the system should not recreate the service.
            return 2;
        }
        this.stopRequested = false;
        Thread thread = this.tunnelThread;
        // A repeated start while the worker is alive reuses that thread, so only one is launched;
        // 1 is START_STICKY.
        if (thread != null && thread.isAlive()) {
            return 1;
        }
        Thread thread2 = new Thread(new ActionRunnable(13, this, remoteToken));
        thread2.start();
        this.tunnelThread = thread2;
        return 1;
    }
}
