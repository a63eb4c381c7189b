/*
 * Runs once after the sync and durations fetch and compares the durations map captured before the
 * sync.
 */
package unnamed

import com.draravik.signage.MainActivity

/** After a Leader sync and its durations fetch: reloads the media when something changed. */
class SyncCompletion(
    private val effectiveUpdateApplied: Boolean,
    private val activity: MainActivity,
    private val leaderDurationsBefore: Map<*, *>,
) : () -> Unit {
    override fun invoke() {
        // Reloads if an update was applied, if the durations differ by map equality, or if nothing
        // is playing yet. It also clears the pending flag, so an empty map stays equal to an empty
        // map.
        if (effectiveUpdateApplied || activity.leaderDurations != leaderDurationsBefore || activity.zonePlayers.isEmpty()) {
            activity.syncManager.configChangePending = false
            activity.reloadContent()
        }
    }
}
