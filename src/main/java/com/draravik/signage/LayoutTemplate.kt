/*
 * Groups named zones, overlays and one background sound setting.
 */
package com.draravik.signage

import java.util.UUID

/**
 * An omitted id gets a fresh random UUID; updatedAt defaults to creation time.
 */
data class LayoutTemplate(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    val zones: MutableList<LayoutZone> = mutableListOf(),
    val overlays: MutableList<OverlayConfig> = mutableListOf(),
    val backgroundSound: BackgroundSoundConfig = BackgroundSoundConfig(),
    var updatedAt: Long = System.currentTimeMillis()
)
