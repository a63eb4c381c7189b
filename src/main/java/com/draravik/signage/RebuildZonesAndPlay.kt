package com.draravik.signage

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves per-file durations and the zone item lists off the main thread, then hands them to
 * applyRebuiltZones on Main together with myGeneration.
 */
internal suspend fun rebuildZonesAndPlay(
    activity: MainActivity,
    files: List<File>,
    myGeneration: Int,
    onDone: () -> Unit,
    forceRestart: Boolean,
) {
    val durations: Map<String, Long> = if (activity.signageSettings.isLeader()) {
        // The Leader probes every file itself.
        activity.probeDurations(files)
    } else {
        // Follower: use the durations cached from the Leader and probe locally only
        // the videos that are missing from that cache.
        val cache = activity.leaderDurations
        // Only videos are probed as a fallback. A missing image has no duration to probe and takes
        // the default.
        val missing = files.filter {
            it.extension.lowercase() in activity.videoExtensions && cache[it.name] == null
        }
        if (missing.isNotEmpty()) {
            Log.w("MainActivity", "Follower missing Leader durations for ${missing.size} file(s); probing locally as fallback: ${missing.joinToString { it.name }}")
        }
        val fallbackProbes = if (missing.isNotEmpty()) activity.probeDurations(missing) else emptyMap()
        // Precedence is Leader cache, then local probe, then default, so every file gets a
        // duration here.
        files.associate { file ->
            val ms = cache[file.name]
                ?: fallbackProbes[file.name]
                ?: activity.basicModeDefaultDuration
            file.name to ms
        }
    }
    // Duplicate file names collapse and the last file wins.
    val fileByName = files.associateBy { it.name }

    // A Leader in Basic mode ignores layouts.
    val activeLayout = if (activity.signageSettings.isBasicMode() && activity.signageSettings.isLeader()) {
        null
    } else {
        activity.layoutManager.getActiveLayout()
    }
    val overlays = activeLayout?.overlays ?: emptyList()
    val background = activeLayout?.backgroundSound
    // A background sound with muteAll set mutes every item.
    val muteBackground = background?.fileName != null && background.muteAll == true

    // A layout with no zones still falls through to the full-screen zone but keeps its overlays
    // and background.
    val zones: List<ZonePlayback> = if (activeLayout != null && activeLayout.zones.isNotEmpty()) {
        activeLayout.zones.map { zone ->
            val playlist = zone.playlistId?.let { activity.playlistManager.getPlaylist(it) }
            val items = playlist?.items.orEmpty()
                .mapNotNull { item ->
                    val file = fileByName[item.fileName] ?: return@mapNotNull null
                    val isVideo = file.extension.lowercase() in activity.videoExtensions
                    BasicModeItem(
                        file = file,
                        durationMs = if (isVideo) {
                            // Videos always run their probed length and ignore item.durationMs.
                            // Images prefer the item's own duration.
                            durations[file.name] ?: activity.basicModeDefaultDuration
                        } else {
                            item.durationMs ?: durations[file.name] ?: activity.basicModeDefaultDuration
                        },
                        // A zone's fitModeOverride takes precedence over per-playlist-item fit.
                        fitMode = when (zone.fitModeOverride) {
                            ZoneFitOverride.AUTO -> item.fitMode
                            ZoneFitOverride.CROP_TO_FILL -> FitMode.CROP_TO_FILL
                            ZoneFitOverride.LETTERBOX -> FitMode.LETTERBOX
                        },
                        muted = muteBackground || item.muted,
                        volumeGain = item.volumeGain,
                    )
                }
            ZonePlayback(zone = zone, items = items)
        }
    } else {
        // No layout = implicit single full-screen zone.
        val items = if (activity.signageSettings.isBasicMode() && activity.signageSettings.isLeader()) {
            activity.buildBasicModeItems(fileByName, durations)
        } else {
            files.map { file ->
                BasicModeItem(
                    file = file,
                    durationMs = durations[file.name] ?: activity.basicModeDefaultDuration,
                    muted = muteBackground,
                )
            }
        }
        listOf(ZonePlayback(zone = null, items = items))
    }

    withContext(Dispatchers.Main) {
        applyRebuiltZones(myGeneration, activity, durations, zones, overlays, background, fileByName, onDone, forceRestart)
    }
}
