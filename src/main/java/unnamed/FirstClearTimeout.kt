/*
 * Runnable posted on the activity's main handler that shares hasFadeStarted with the play's other
 * callbacks. Whichever callback sets the flag first owns the outcome, and a later one does
 * nothing.
 */
package unnamed

import android.util.Log
import android.view.View
import com.draravik.signage.MainActivity
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Failsafe for a video whose first frame (or ready state) has not come within delayMs: onPrerollReady()
 * removes it, so if it runs the video never got on screen. The outgoing view is still showing; this
 * gives the play up (watchdog removed, player released, slot hidden and cleared) and lets the zone
 * play what the epoch points at, which retries this item at its current position.
 */
class FirstClearTimeout(
    @JvmField val file: File,
    @JvmField val delayMs: Long,
    @JvmField val activity: MainActivity,
    @JvmField val watchdog: DelayedRunnableWatchdog,
    @JvmField val player: BackgroundPlayer,
    @JvmField val slot: PlayerSlotView,
    @JvmField val zone: PlaybackZone,
    @JvmField val hasFadeStarted: Ref.BooleanRef
) : Runnable {
    override fun run() {
        // If the fade or another path has already claimed the flag, the play has moved on and
        // nothing may be released here.
        if (hasFadeStarted.element) return
        hasFadeStarted.element = true
        activity.mainHandler.removeCallbacks(watchdog)
        Log.w("MainActivity", "No first frame of ${file.name} within ${delayMs}ms; skipping it")
        player.release()
        // The player is always released, but the slot is only cleared if it still holds this
        // player. A slot already bound to a newer player is left alone, and the active slot is
        // never hidden.
        if (slot.player === player) {
            slot.player = null
            if (zone.getActiveView() !== slot) slot.visibility = View.INVISIBLE
        }
        // The outgoing view stays visible until the zone's own move replaces it.
        zone.advanceToEpoch()
    }
}
