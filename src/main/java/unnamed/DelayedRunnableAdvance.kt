/*
 * Calls the zone's advanceToEpoch() when run; kind 1 first clears imageTask if it still refers to
 * this runnable.
 */
package unnamed

/**
 * Moves a zone on to the item the epoch points at. Kind 0: the shown item failed (an image that
 * would not load, a video that reported an error); kind 1: an image's time is up.
 */
class DelayedRunnableAdvance(@JvmField val zone: PlaybackZone, @JvmField val kind: Int) : Runnable {
    override fun run() {
        // An identity check, so an image task stored since is not cleared.
        if (kind == 1 && zone.imageTask === this) zone.imageTask = null
        zone.advanceToEpoch()
    }
}
