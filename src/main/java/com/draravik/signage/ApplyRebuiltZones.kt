/*
 * Applies a rebuilt zone layout to the activity, unless a newer rebuild generation has started, in
 * which case it returns without calling onDone. It stores the durations and rebuilds the zone
 * views. Each zone player whose item list changed is reloaded, or every player when forceRestart
 * is set, and is sought to the point in its cycle given by the leader-adjusted clock. Then
 * overlays, background sound and the trial watermark are refreshed. The fallback view is shown
 * only when no spec has items, and onDone runs last.
 */
package com.draravik.signage

import android.util.Log
import android.view.View
import java.io.File
import unnamed.Task

suspend fun applyRebuiltZones(myGeneration: Int, activity: MainActivity,durations:Map<String,Long>, specs:List<ZonePlayback>,activeOverlays:List<OverlayConfig>,bgSound:BackgroundSoundConfig?,filesByName:Map<String,File>,onDone: () -> Unit,forceRestart:Boolean) {
    // A newer rebuild started in the meantime — drop this one.
    if (myGeneration != activity.rebuildGeneration) return

    activity.fileDurations = durations

    val zones = specs.map { it.zone }
    activity.buildZoneViews(zones)

    // Reload / restart each zone player.
    specs.forEachIndexed { i, spec ->
        val player = activity.zonePlayers.getOrNull(i) ?: return@forEachIndexed
        // Lists are compared by equality, so a player with identical items keeps playing
        // uninterrupted unless forceRestart is set.
        val changed = player.items!= spec.items
        if (!forceRestart && !changed) return@forEachIndexed

        val newItems = spec.items
        // Stop whatever the player is showing before swapping in the new items.
        val host = player.activity
        // Clearing callbacks posted under handlerToken stops an item advance scheduled for the old
        // list from firing against the new one.
        host.mainHandler.removeCallbacksAndMessages(player.handlerToken)
        player.stop()
        player.items.clear()
        player.items.addAll(newItems)

        // Anchor index/offset to the wall clock so every device showing this zone is in sync.
        val count = newItems.size
        val cycleMs = newItems.sumOf { it.durationMs }
        player.cycleDurationMs = cycleMs

        // With no items or a zero total duration, the player stays stopped with an empty list, and
        // the modulo below is never reached with a zero divisor.
        if (newItems.isEmpty() || count == 0 || cycleMs == 0L) return@forEachIndexed

        val alignedNow = host.adjustForLeaderClock(System.currentTimeMillis())
        val elapsed = alignedNow - host.playlistEpoch

        var pos = elapsed % cycleMs
        // Kotlin's % keeps the sign of the dividend, so a clock before playlistEpoch gives a
        // negative remainder. For example, elapsed -2000 with a 10000 ms cycle gives -2000, which
        // becomes 8000.
        if (pos < 0) pos += cycleMs

        var acc = 0L
        // This finds the item whose time span contains pos. With durations 5000, 3000 and 2000 and
        // pos 6500, index 1 plays from offset 1500.
        for ((idx, item) in newItems.withIndex()) {
            if (pos >= acc && pos < acc + item.durationMs) {
                player.playItemAt(idx, pos - acc)
                break
            }
            acc += item.durationMs
        }
    }
    activity.buildOverlayViews(activeOverlays)

    activity.refreshBackgroundSound(bgSound,filesByName)

    // Watermark — pinned above everything in rotationContainer.
    if (activity.trialWatermarkInitialized()) {
        val wm = activity.trialWatermarkView
        // The watermark is added only when it is not already a child of rotationContainer.
        if (wm.parent != activity.rotationContainer) activity.rotationContainer.addView(wm)
        activity.updateWatermarkLayout()
        activity.updateTrialWatermark()
    }

    // Empty-playlist fallback: reuse the long-lived fallbackView.
    val anyHasItems = specs.any { it.items.isNotEmpty() }
    if (!anyHasItems) {
        val basicPlaylist = activity.playlistManager.loadPlaylists().find { it.name == "Basic_Playlist" }
        // This is true only for a leader in basic mode whose Basic_Playlist is missing or empty,
        // and it selects the fallback text shown below.
        val isBasicModeEmptyLeader = activity.signageSettings.isBasicMode && activity.signageSettings.isLeader && (basicPlaylist == null || basicPlaylist.items.isEmpty())
        Log.i("MainActivity", "Fallback view shown: anyMedia=$anyHasItems, isBasicMode=${activity.signageSettings.isBasicMode}, basicPlaylistExists=${basicPlaylist != null}, basicPlaylistSize=${basicPlaylist?.items?.size ?: 0}, isBasicModeEmpty=$isBasicModeEmptyLeader")
        activity.updateFallbackViewText(isBasicModeEmptyLeader)
        if (activity.fallbackView.parent != activity.rotationContainer) activity.rotationContainer.addView(activity.fallbackView)
        activity.fallbackView.visibility = View.VISIBLE
    } else activity.fallbackView.visibility = View.GONE
    Log.i("MainActivity", "Fallback visibility set: anyMedia=$anyHasItems, visibility=${if (anyHasItems) "GONE" else "VISIBLE"}")
    // This is reached only when this call's generation was still current at the start.
    onDone()
}
