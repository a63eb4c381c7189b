/*
 * Holds one overlay's text runs, its position and size as percentages, scroll direction, speed,
 * loop mode, background, repetition and z-order.
 */
package com.draravik.signage

import java.util.UUID

/**
 * Only the four percentage fields lack defaults and must be supplied. Each instance gets a new
 * random id unless one is passed. Because the fields are var, changing one changes equals and
 * hashCode.
 */
data class OverlayConfig(
    val id: String = UUID.randomUUID().toString(),
    var runs: MutableList<TextRun> = mutableListOf(),
    var xPct: Double,
    var yPct: Double,
    var wPct: Double,
    var hPct: Double,
    var direction: OverlayDirection = OverlayDirection.LEFT_TO_RIGHT,
    var speedDpPerSec: Double = 80.0,
    var loopMode: OverlayLoopMode = OverlayLoopMode.CONTINUOUS,
    var bgColor: String = "#000000",
    var bgOpacity: Double = 0.6,
    var letterByLetter: Boolean = false,
    var repeatCount: Int = 1,
    var repeatSpacingDp: Double = 40.0,
    var textAlign: String = "LEFT",
    var zIndex: Int = 0,
)
