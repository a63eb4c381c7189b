/*
 * Runs after a fleet config pull reports two flags: whether the pull succeeded and whether
 * anything changed. After either outcome it starts a content pull. A failed config pull is only
 * logged, so the current playlists and layouts stay in use. A change posts a refresh task to the
 * activity's main handler. The content pull goes through the SyncManager's single pullJob slot,
 * with FleetSyncCallback handling fleet completion and a DefaultCallback handling cloud
 * completion.
 */
package com.draravik.signage;

import android.util.Log;

import java.io.File;
import java.util.List;

import kotlin.collections.CollectionsKt;
import unnamed.DefaultCallback;
import unnamed.DelayedRunnable2;
import unnamed.FleetSyncCallback;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;
import unnamed.TextSplitter;
import kotlin.Unit;

/**
 * Handles the result of a fleet config pull, then pulls content from the
 * preferred domain and the known peers into the local storage folder.
 */
public final class FleetConfigPullCallback implements Function2 {
    public final MainActivity activity;
    public final String preferredDomain;
    public final List peers;
    public final long sinceVersion;

    public FleetConfigPullCallback(MainActivity activity, String preferredDomain, List peers, long sinceVersion) {
        this.activity = activity;
        this.preferredDomain = preferredDomain;
        this.peers = peers;
        this.sinceVersion = sinceVersion;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        boolean refreshed = ((Boolean) p0).booleanValue();
        boolean changed = ((Boolean) p1).booleanValue();
        if (!refreshed) {
            int i = MainActivity.initialFlag;
            Log.w("MainActivity", "Fleet config pull failed, keeping current playlists/layouts");
        }
        MainActivity activity = this.activity;
        if (changed) {
            // Posting queues the work on the thread behind mainHandler instead of running it
            // inside this callback.
            activity.mainHandler.post(new DelayedRunnable2(activity, 7));
        }
        SyncManager syncManager = activity.syncManager;
        if (syncManager != null) {
            File storageDir = activity.getStorageDir();
            FleetSyncCallback fleetCompletion = new FleetSyncCallback(activity, sinceVersion);
            DefaultCallback cloudCompletion = new DefaultCallback(2);
            String preferredDomain = this.preferredDomain;
            Intrinsics.checkNotNullParameter(preferredDomain, "preferredDomain");
            List peers = this.peers;
            Intrinsics.checkNotNullParameter(peers, "peers");
            Intrinsics.checkNotNullParameter(storageDir, "localFolder");
            // pullJob is also used by the Leader pull path, so cancelling here stops whichever
            // pull is still running, Leader or fleet, before the new one is stored in the same
            // field.
            Job job = syncManager.pullJob;
            if (job != null) {
                job.cancel(null);
            }
            // Hosts are the preferred domain first, then the peers, with duplicates dropped and
            // first positions kept; domain "a" with peers ["b", "a"] gives ["a", "b"].
            List hosts = CollectionsKt.distinct(CollectionsKt.plus(CollectionsKt.listOf(preferredDomain), peers));
            syncManager.pullJob = syncManager.launchPullFromPeerWan(hosts, storageDir, fleetCompletion, cloudCompletion);
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("syncManager");
        throw null;
    }
}
