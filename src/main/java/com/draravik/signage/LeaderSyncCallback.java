/*
 * Runs when a Leader media pull finishes, with one flag saying whether media was updated. That
 * flag is ORed with hadChanges, which carries whether the earlier config pull applied changes. The
 * combined result decides the toast and is handed to the SyncCompletion that runs once the
 * Leader's durations are fetched. The Leader IP then becomes the sync host, and unless
 * suppressRefresh is set the pending Leader connect resumes and onComplete runs.
 */
package com.draravik.signage;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import unnamed.SyncCompletion;
import unnamed.Task;
import kotlin.Unit;

/**
 * Completion of a Leader sync: shows the "Synced!" toast, records the sync
 * time, fetches the Leader's durations and resumes the follower loop.
 */
public final class LeaderSyncCallback implements Function1 {
    public final boolean hadChanges;
    public final boolean showSyncedToast;
    public final MainActivity activity;
    public final boolean skipTimestamp;
    public final String leaderIp;
    public final boolean suppressRefresh;
    public final Task onComplete;

    public LeaderSyncCallback(boolean hadChanges, boolean showSyncedToast, MainActivity activity, boolean skipTimestamp, String leaderIp, boolean suppressRefresh, Task onComplete) {
        this.hadChanges = hadChanges;
        this.showSyncedToast = showSyncedToast;
        this.activity = activity;
        this.skipTimestamp = skipTimestamp;
        this.leaderIp = leaderIp;
        this.suppressRefresh = suppressRefresh;
        this.onComplete = onComplete;
    }

    @Override
    public final Object invoke(Object p0) {
        boolean hadChanges = this.hadChanges;
        boolean showSyncedToast = this.showSyncedToast;
        MainActivity activity2 = this.activity;
        boolean skipTimestamp = this.skipTimestamp;
        String leaderIp = this.leaderIp;
        boolean suppressRefresh = this.suppressRefresh;
        Task onComplete = this.onComplete;
        boolean mediaUpdated = ((Boolean) p0).booleanValue();
        int i = MainActivity.initialFlag;

        // Either source counts as an update: media false with config changes true still gives
        // true, so a config-only change still shows the toast.
        boolean effectiveUpdateApplied = mediaUpdated || hadChanges;
        if (showSyncedToast && effectiveUpdateApplied) {
            activity2.showToast("Synced!", 0);
        }
        // MeshHealthCheckTask treats a lastActivityTime of 0 as nothing recorded, so skipping this
        // leaves that check's view unchanged.
        if (!skipTimestamp) {
            activity2.lastActivityTime = System.currentTimeMillis();
        }
        // The current leaderDurations map is captured before the fetch starts and passed with the
        // combined flag to SyncCompletion.
        Map map = activity2.leaderDurations;
        SyncCompletion syncCompletion = new SyncCompletion(effectiveUpdateApplied, activity2, map);
        activity2.fetchLeaderDurationsThen(leaderIp, syncCompletion);
        activity2.setSyncHost(leaderIp);
        if (!suppressRefresh) {
            activity2.resumePendingLeaderConnect();
            if (onComplete != null) {
                onComplete.invoke();
            }
        }
        return Unit.INSTANCE;
    }
}
