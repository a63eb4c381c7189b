/*
 * Background sound settings: optional file name, volume gain, mute-all flag.
 */
package com.draravik.signage

data class BackgroundSoundConfig(
    val fileName: String? = null,
    val volumeGain: Float = 1.0f,
    val muteAll: Boolean = false
)
