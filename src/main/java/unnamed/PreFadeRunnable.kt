/*
 * Posted on the main handler for one play. It shares nextSwitchFlag and hasFadeStarted with that
 * play's other callbacks, and it only acts if the zone's pre-roll still matches nextItem and
 * nextSlot.
 */
package unnamed

import com.draravik.signage.BasicModeItem
import com.draravik.signage.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Posted at (remaining - fade) of a video followed by a video: switches to the pre-rolled next item
 * now, so the cross-fade ends when this item ends. The next item is held on its first frame until
 * then and starts exactly when this one ends, so it keeps to the epoch. nextSwitchFlag tells this
 * play's ENDED path that the switch is done (no release, no advance); the outgoing player is
 * released at that seam. Without a warmed pre-roll nothing happens and the ENDED path switches.
 */
class PreFadeRunnable(
    @JvmField val nextSwitchFlag: Ref.BooleanRef,
    @JvmField val hasFadeStarted: Ref.BooleanRef,
    @JvmField val player: BackgroundPlayer,
    @JvmField val zone: PlaybackZone,
    @JvmField val nextItem: BasicModeItem,
    @JvmField val nextSlot: Int,
    @JvmField val activity: MainActivity,
    @JvmField val watchdog: DelayedRunnableWatchdog,
    @JvmField val firstClearTimeout: FirstClearTimeout
) : Runnable {
    override fun run() {
        // If a fade, timeout or earlier switch has already claimed the play, switching again would
        // start the next item twice.
        if (hasFadeStarted.element || nextSwitchFlag.element) return
        val items = zone.items
        if (items.isEmpty()) return
        val nextIndex = (zone.currentIndex + 1) % items.size
        // The playlist may have changed since posting; if the next index no longer holds nextItem,
        // the ENDED path handles it.
        if (items[nextIndex] != nextItem) return
        // The pre-roll must be warmed for this exact file and slot, otherwise there is nothing
        // ready to switch to.
        if (zone.prerollPlayer == null || zone.prerollFile != nextItem.file || zone.prerollSlot != nextSlot) return
        nextSwitchFlag.element = true
        activity.mainHandler.removeCallbacks(watchdog)
        activity.mainHandler.removeCallbacks(firstClearTimeout)
        // This item's actual remaining time: the seam where the next one starts playing.
        val duration = player.duration
        // With duration 10000 and position 8500 the seam is 1500 ms. An unknown duration (0 or
        // less) falls back to the fade length.
        val seamMs = if (duration > 0L) (duration - player.currentPosition).coerceAtLeast(0L) else zone.fadeDurationMs
        // nextSlot 1 means A is incoming and B outgoing; any other value means the reverse.
        val outgoingSlot = if (nextSlot == 1) zone.videoSlotB else zone.videoSlotA
        val incomingSlot = if (nextSlot == 1) zone.videoSlotA else zone.videoSlotB
        // The incoming player is read from incomingSlot after this call, paused, and held on its
        // first frame until the seam.
        zone.playItemAt(nextIndex, 0L)
        val next = incomingSlot.player
        next?.setPlayWhenReady(false)
        activity.mainHandler.postDelayed({
            // It only resumes if the slot still holds the same player, so a newer play bound
            // meanwhile is not started by this.
            if (next != null && incomingSlot.player === next) next.setPlayWhenReady(true)
            player.release()
            // The slot is only cleared if it still holds the released player.
            if (outgoingSlot.player === player) outgoingSlot.player = null
        }, zone.handlerToken, seamMs)
    }
}
