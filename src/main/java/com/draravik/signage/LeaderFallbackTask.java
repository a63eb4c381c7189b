/*
 * Decides what a Follower does after a failed Leader pull. Unless the mesh lookup is skipped,
 * SyncManager.selectLeader chooses a candidate from this device's client ID and local IP. If it
 * finds one, the activity syncs from that peer's IP. With no candidate, cached media keeps playing
 * and the Leader IP is still kept as the sync host. Both paths end by resuming the pending Leader
 * connect and calling onComplete unless suppressRefresh is set.
 */
package com.draravik.signage;

import android.util.Log;

import unnamed.ActivityTask;
import kotlin.jvm.internal.Intrinsics;
import unnamed.LeaderCandidate;
import unnamed.Task;
import kotlin.Unit;

/**
 * Runs when the Leader cannot be reached: relays through a mesh peer if one
 * is found, otherwise keeps playing cached media.
 */
public final class LeaderFallbackTask implements Task {
    public final boolean skipMeshLookup;
    public final MainActivity activity;
    public final boolean suppressRefresh;
    public final Task onComplete;
    public final boolean forcePlayback;
    public final String leaderIp;

    public LeaderFallbackTask(Task onComplete, MainActivity activity, String leaderIp, boolean skipMeshLookup, boolean suppressRefresh, boolean forcePlayback) {
        this.skipMeshLookup = skipMeshLookup;
        this.activity = activity;
        this.suppressRefresh = suppressRefresh;
        this.onComplete = onComplete;
        this.forcePlayback = forcePlayback;
        this.leaderIp = leaderIp;
    }

    @Override
    public final Object invoke() {
        boolean skipMeshLookup = this.skipMeshLookup;
        MainActivity activity2 = this.activity;
        boolean suppressRefresh = this.suppressRefresh;
        Task onComplete = this.onComplete;
        boolean forcePlayback = this.forcePlayback;
        String leaderIp = this.leaderIp;

        // Before settling for the local cache, look for a mesh peer that can
        // relay the sync. Skipped when skipMeshLookup is set.
        LeaderCandidate relayTarget = null;
        if (!skipMeshLookup) {
            SyncManager syncManager2 = activity2.syncManager;
            if (syncManager2 != null) {
                LicenseManager licenseManager = LicenseManager.INSTANCE;
                relayTarget = syncManager2.selectLeader(LicenseManager.getClientId(activity2), MainActivity.getLocalIpAddress());
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("syncManager");
                throw null;
            }
        }
        LeaderCandidate relay = relayTarget;
        if (relay != null) {
            int i = MainActivity.initialFlag;
            long aliveAge = relay.leaderContactAgeMs;
            // Long.MAX_VALUE marks a peer with no Leader contact, printed as "never" instead of a
            // huge count; an age of 1500 prints "1500ms ago".
            String aliveLabel = aliveAge == Long.MAX_VALUE ?  "never" : aliveAge + "ms ago";
            Log.i("MainActivity", "Leader unreachable, relaying via mesh peer " + relay.ip + " (its last real Leader contact was " + aliveLabel + ")");
            // Unlike the cached-media branch, this branch does not call setSyncHost, so the stored
            // sync host is not changed here.
            MainActivity.syncFromLeader(activity2, relay.ip, false, null, 16);
            // With suppressRefresh set, neither the reconnect nor onComplete runs, in either
            // branch.
            if (!suppressRefresh) {
                activity2.resumePendingLeaderConnect();
                if (onComplete != null) {
                    onComplete.invoke();
                }
            }
        } else {
            SyncManager syncManager3 = activity2.syncManager;
            if (syncManager3 != null) {
                Log.w("MainActivity", "Leader unreachable (" + syncManager3.status + "), playing cached media");
                // Durations are fetched when forcePlayback is true or no zone player is active;
                // forcePlayback false with an active player skips the fetch and leaves playback as
                // it is.
                if (!forcePlayback && activity2.hasActiveZonePlayer()) {
                    // Playback unchanged; just connect.
                } else {
                    ActivityTask pendingCompletion = new ActivityTask(activity2, 1);
                    activity2.fetchLeaderDurationsThen(leaderIp, pendingCompletion);
                }
                // The Leader IP stays the sync host even though it was unreachable this time.
                activity2.setSyncHost(leaderIp);
                if (!suppressRefresh) {
                    activity2.resumePendingLeaderConnect();
                    if (onComplete != null) {
                        onComplete.invoke();
                    }
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("syncManager");
                throw null;
            }
        }
        return Unit.INSTANCE;
    }
}
