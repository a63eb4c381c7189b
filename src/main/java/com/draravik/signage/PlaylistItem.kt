package com.draravik.signage

/**
 * One entry of a playlist — the media file plus how it plays.
 */
data class PlaylistItem(
    val fileName: String,
    val durationMs: Long? = null,
    val fitMode: FitMode = FitMode.CROP_TO_FILL,
    val muted: Boolean = false,
    val volumeGain: Float = 1f
)
