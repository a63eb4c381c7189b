/*
 * Works out how long each file is shown, in milliseconds, keyed by file name. Videos reuse a
 * duration cached on the activity or are read through one shared metadata retriever, which is
 * released after the loop; other files take the basic-mode default.
 */
package com.draravik.signage

import android.media.MediaMetadataRetriever
import java.io.File

class DurationProbe(private val activity: MainActivity, private val files: List<File>) {
    fun run(): Map<String, Long> {
        val cache = mutableMapOf<String, Long>()
        val retriever = MediaMetadataRetriever()
        for (f in files) {
            var durationMs = 5000L
            if (f.extension.lowercase() in activity.videoExtensions) {
                // Name plus byte size, e.g. "a.mp4:2048", so a same-named file of a different size
                // is probed again.
                val downloadKey = "${f.name}:${f.length()}"
                val capturedDuration = activity.probedDurations[downloadKey]
                if (capturedDuration != null) {
                    durationMs = capturedDuration
                } else {
                    try {
                        retriever.setDataSource(f.absolutePath)
                        val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        if (durationStr != null) durationMs = durationStr.toLong()
                    } catch (_: Exception) { }
                    if (durationMs < 1000) durationMs = 1000
                    activity.probedDurations[downloadKey] = durationMs
                }
            } else {
                durationMs = activity.basicModeDefaultDuration
            }
            // This final one-second floor also covers a basic-mode default below 1000.
            cache[f.name] = maxOf(durationMs, 1000L)
        }
        try { retriever.release() } catch (_: Exception) { }
        return cache
    }
}
