/*
 * Lists the media files in the activity's storage directory, optionally narrows them to an
 * expected name-to-size set, and passes the result to the activity on the main thread. A
 * generation number guards against overlapping loads, so only a load that is still current updates
 * mediaFiles and rebuilds the zones.
 */
package com.draravik.signage

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalMediaLoader(
    private val activity: MainActivity,
    private val restrictTo: Map<String, Long>?,
    private val generation: Int,
    private val onDone: () -> Unit,
    private val forceRestart: Boolean,
    private val notifyFollowersOnComplete: Boolean,
) {
    suspend fun run() {
        // Sorted by name so the order stays the same across scans, and a null listing counts as
        // empty.
        val files = activity.getStorageDir().listFiles()?.asIterable().orEmpty()
            .filter { f ->
                f.isFile &&
                    f.extension.lowercase() in activity.mediaExtensions
            }
            .sortedBy { it.name }
        // Only keep files whose name and size match the expected set.
        val restricted = if (restrictTo != null) {
            files.filter { f ->
                val expected = restrictTo[f.name]
                // A file missing from the map, or with a different byte length such as a partial
                // copy, is left out.
                expected != null && expected == f.length()
            }
        } else files
        withContext(Dispatchers.Main) {
            // A newer load has started since this one; drop its result.
            if (generation != activity.loadRequestId) {
                Log.d("MainActivity", "Discarding stale loadLocalMedia result (gen $generation, current ${activity.loadRequestId})")
                return@withContext
            }
            activity.mediaFiles = restricted
            val settings = activity.signageSettings
            if (settings.isLeader) activity.setLeaderEpochIfContentChanged(restricted)
            activity.rebuildZonesAndPlay(restricted, onDone, forceRestart)
            // Leader status is checked again here, after the zones have been rebuilt.
            if (notifyFollowersOnComplete && activity.signageSettings.isLeader) {
                activity.syncManager.broadcastContentChanged(8080)
            }
        }
    }
}

/** A listing that could not be read counts as no files. */
private fun <T> Iterable<T>?.orEmpty(): Iterable<T> = this ?: emptyList()
