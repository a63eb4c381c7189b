package com.draravik.signage

import java.io.File

/**
 * One resolved item of a zone's play order. A data class, so an unchanged list compares equal and
 * keeps playing when zones are rebuilt.
 */
data class BasicModeItem(
    val file: File,
    val durationMs: Long,
    val fitMode: FitMode = FitMode.CROP_TO_FILL,
    val muted: Boolean = false,
    val volumeGain: Float = 1f
)
