package com.draravik.signage

class LeaderSettingsApplier(
    private val activity: MainActivity,
    private val mode: String,
    private val muted: Boolean,
    private val clockMode: String,
) {
    fun run() {
        // Only a mode or mute change triggers an overlay refresh.
        var updated = false
        if (activity.signageSettings.applicationMode != mode) {
            activity.signageSettings.applicationMode = mode; updated = true
        }
        if (activity.signageSettings.basicModeMuted != muted) {
            activity.signageSettings.basicModeMuted = muted; updated = true
        }
        // A clock source change alone does not refresh the overlays.
        if (activity.signageSettings.clockSourceMode != clockMode) {
            activity.signageSettings.clockSourceMode = clockMode
        }
        // Overlays are redrawn from mediaFiles, without rescanning storage.
        if (updated) activity.updateOverlays(activity.mediaFiles)
    }
}
