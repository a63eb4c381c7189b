/*
 * Calls preRollItem() with the stored item and slot when run, first clearing the zone's
 * pendingSwitch if it still refers to this runnable.
 */
package unnamed

import com.draravik.signage.BasicModeItem

/**
 * Warms a player for the zone's next item in the slot it will play in. Kind 0 is posted while an
 * image shows, kind 1 once a video is on screen; preRollItem() checks the slot is still the right one.
 */
class DelayedRunnablePreRoll(
    @JvmField val zone: PlaybackZone,
    @JvmField val item: BasicModeItem,
    @JvmField val slot: Int,
    @JvmField val kind: Int
) : Runnable {
    override fun run() {
        // Compared by identity, so a switch posted later stays in place.
        if (zone.pendingSwitch === this) zone.pendingSwitch = null
        zone.preRollItem(item, slot)
    }
}
