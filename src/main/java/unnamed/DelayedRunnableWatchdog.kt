/*
 * Handles a video that never reported its end. When run, it releases the player, empties the slot
 * if the slot still holds that player, and moves the zone on by epoch. The shared flag is set on
 * the first run, so it acts at most once and does nothing when the flag was already true.
 */
package unnamed

import android.util.Log
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Failsafe posted for a video's remaining time + 1 s: the player's ENDED path removes it, so if it
 * runs, the end never came (a stalled decoder, a lost callback). It releases the player, clears the
 * slot if it still holds it and moves the zone on. The play's finished flag makes it a no-op once
 * the play ended, failed or was cancelled.
 */
class DelayedRunnableWatchdog(
    @JvmField val file: File,
    @JvmField val player: BackgroundPlayer,
    @JvmField val slot: PlayerSlotView,
    @JvmField val zone: PlaybackZone,
    @JvmField val hasFadeStarted: Ref.BooleanRef,
    @JvmField val kind: Int
) : Runnable {
    override fun run() {
        // Ref.BooleanRef gives the player's end handling and this runnable one mutable flag to
        // share.
        if (hasFadeStarted.element) return
        hasFadeStarted.element = true
        Log.w("MainActivity", "Watchdog: ${file.name} did not report its end; advancing")
        player.release()
        if (slot.player === player) slot.player = null
        zone.advanceToEpoch()
    }
}
