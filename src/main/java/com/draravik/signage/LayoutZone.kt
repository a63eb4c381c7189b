/*
 * Holds one zone's position, size, optional playlist and fit override.
 */
package com.draravik.signage

import java.util.UUID

/**
 * playlistId starts null; the fit override defaults to AUTO.
 */
data class LayoutZone(
    val id: String = UUID.randomUUID().toString(),
    var xPct: Double,
    var yPct: Double,
    var wPct: Double,
    var hPct: Double,
    var playlistId: String? = null,
    var fitModeOverride: ZoneFitOverride = ZoneFitOverride.AUTO
)
