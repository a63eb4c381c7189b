/*
 * Runnable that checks Leader reachability on a timer. On a licensed Follower with a non-empty
 * target Leader IP, it asks SyncManager to ping that Leader on port 8080 and hands the result to
 * LeaderReachableCallback. Leaders, unlicensed devices and Followers without a target skip the
 * ping but still reschedule. The next run is posted from the activity's meshHealthCheckRunnable
 * field, which must be assigned before the first run.
 */
package com.draravik.signage;

import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;
import unnamed.LeaderReachableCallback;

/**
 * Periodic mesh health check: a Follower pings its target Leader, then the
 * check reschedules itself.
 */
public final class MeshHealthCheckTask implements Runnable {
    public final MainActivity activity;

    public MeshHealthCheckTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        int i = MainActivity.initialFlag;
        LicenseManager.INSTANCE.getClass();
        boolean licensed = LicenseManager.isLicensed();
        MainActivity activity = this.activity;
        if (licensed) {
            SignageSettings settings = activity.signageSettings;
            if (settings == null) {
                Intrinsics.throwUninitializedPropertyAccessException("signageSettings");
                throw null;
            }
            if (!settings.isLeader()) {
                SignageSettings settings1 = activity.signageSettings;
                if (settings1 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("signageSettings");
                    throw null;
                }
                String targetIp = settings1.getTargetLeaderIp();
                if (targetIp.length() > 0) {
                    boolean healthAlreadyShowing = Intrinsics.areEqual(activity.reachableLeaderIp, targetIp) && activity.lastActivityTime != 0L;
                    SyncManager syncManager = activity.syncManager;
                    if (syncManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("syncManager");
                        throw null;
                    }
                    LeaderReachableCallback onResult = new LeaderReachableCallback(activity, healthAlreadyShowing, targetIp);
                    // The ping uses the IP with slashes removed and whitespace trimmed, while the
                    // callback gets the stored value as it was.
                    String ip = kotlin.text.StringsKt.trim(kotlin.text.StringsKt.replace(targetIp, "/", "", false)).toString();
                    syncManager.pingLeaderReachable(ip, 8080, onResult);
                }
            }
        }
        Handler handler = activity.mainHandler;
        MeshHealthCheckTask healthCheck = activity.meshHealthCheckRunnable;
        if (healthCheck == null) {
            Intrinsics.throwUninitializedPropertyAccessException("meshHealthCheckRunnable");
            throw null;
        }
        // Reposted after meshHealthCheckPeriodMs whether or not a ping was sent, so the check
        // repeats on every run.
        handler.postDelayed(healthCheck, activity.meshHealthCheckPeriodMs);
    }
}
