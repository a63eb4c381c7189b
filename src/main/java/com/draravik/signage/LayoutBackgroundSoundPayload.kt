/*
 * Pairs a layout id with its background sound configuration.
 */
package com.draravik.signage

data class LayoutBackgroundSoundPayload(val id: String, val backgroundSound: BackgroundSoundConfig)
