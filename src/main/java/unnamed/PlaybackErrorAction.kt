/*
 * ZoneAction run on the main thread when a video's player reports an error. It shares watchdog,
 * timeout, player and slot with the play that created it.
 */
package unnamed

import android.util.Log
import android.view.View
import com.draravik.signage.MainActivity
import java.io.File

/**
 * A video's player reported an error: like the ENDED path, the play's failsafes are removed, the
 * player released and the slot cleared if it still holds it, and the zone moves on. The move waits
 * ERROR_RETRY_MS, since the epoch may still point at this item and a file that cannot play would
 * otherwise be reopened at once, again and again.
 */
class PlaybackErrorAction(
    @JvmField val activity: MainActivity,
    @JvmField val watchdog: DelayedRunnableWatchdog,
    @JvmField val firstClearTimeout: FirstClearTimeout,
    @JvmField val player: BackgroundPlayer,
    @JvmField val slot: PlayerSlotView,
    @JvmField val file: File,
    @JvmField val zone: PlaybackZone
) : ZoneAction {
    override fun invoke() {
        // Both failsafes are removed first, so neither fires later against the released player.
        activity.mainHandler.removeCallbacks(watchdog)
        activity.mainHandler.removeCallbacks(firstClearTimeout)
        Log.e("MainActivity", "Playback error on ${file.name}; moving on")
        player.release()
        // The slot is only cleared if it still holds this player, and the active slot stays
        // visible.
        if (slot.player === player) {
            slot.player = null
            if (zone.getActiveView() !== slot) slot.visibility = View.INVISIBLE
        }
        // The advance is tagged with the zone's handlerToken, so removing callbacks by that token
        // drops it too. An error at time t advances at t + 1000 ms.
        activity.mainHandler.postDelayed(DelayedRunnableAdvance(zone, 0), zone.handlerToken, ERROR_RETRY_MS)
    }

    companion object {
        const val ERROR_RETRY_MS = 1000L
    }
}
