/*
 * Runs after a Follower's config pull from the Leader and then starts a media pull from the same
 * Leader on port 8080. A failed config pull is only logged and the media pull goes ahead anyway.
 * The second flag, whether config was applied, travels on into both follow-up objects. The new
 * pull job replaces any earlier one in SyncManager.pullJob. Both follow-ups receive onComplete and
 * suppressRefresh unchanged.
 */
package com.draravik.signage;

import android.util.Log;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;
import unnamed.Task;
import kotlin.Unit;

/**
 * Handles the result of a Follower's config pull from the Leader, then pulls
 * from the Leader with a fallback to a mesh peer or cached media.
 */
public final class LeaderConfigPullCallback implements Function2 {
    public final MainActivity activity;
    public final String leaderIp;
    public final boolean showSyncedToast;
    public final boolean skipTimestamp;
    public final boolean suppressRefresh;
    public final Task onComplete;

    public LeaderConfigPullCallback(Task onComplete, MainActivity activity, String leaderIp, boolean showSyncedToast, boolean skipTimestamp, boolean suppressRefresh) {
        this.activity = activity;
        this.leaderIp = leaderIp;
        this.showSyncedToast = showSyncedToast;
        this.skipTimestamp = skipTimestamp;
        this.suppressRefresh = suppressRefresh;
        this.onComplete = onComplete;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        boolean pulled = ((Boolean) p0).booleanValue();
        boolean configApplied = ((Boolean) p1).booleanValue();
        if (!pulled) {
            int i = MainActivity.initialFlag;
            Log.w("MainActivity", "Config pull failed, Follower may be showing a stale layout/playlist set");
        }
        MainActivity activity = this.activity;
        SyncManager syncManager = activity.syncManager;
        if (syncManager != null) {
            // configApplied becomes the completion's hadChanges, so a config change alone can
            // still count as an update there.
            LeaderSyncCallback completion = new LeaderSyncCallback(configApplied, showSyncedToast, activity, skipTimestamp, leaderIp, suppressRefresh, onComplete);
            String rawIp = leaderIp;
            // skipTimestamp is passed as the fallback's skipMeshLookup and configApplied as its
            // forcePlayback, so a sync that skips the timestamp also skips the mesh relay lookup.
            LeaderFallbackTask fallback = new LeaderFallbackTask(onComplete, activity, rawIp, skipTimestamp, suppressRefresh, configApplied);
            Intrinsics.checkNotNullParameter(rawIp, "rawIp");
            // Cancelling first keeps one pull in the shared pullJob slot; the fleet pull path
            // cancels through the same field.
            Job job = syncManager.pullJob;
            if (job != null) {
                job.cancel(null);
            }
            String host = kotlin.text.StringsKt.trim(kotlin.text.StringsKt.replace(rawIp, "/", "", false)).toString();
            syncManager.pullJob = syncManager.pullFromLeader(host, 8080, fallback, completion);
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("syncManager");
        throw null;
    }
}
