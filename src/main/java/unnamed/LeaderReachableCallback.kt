/*
 * Invoked with the ping result. It updates activity.reachableLeaderIp and syncs only on the
 * transition back to reachable.
 */
package unnamed

import android.util.Log
import com.draravik.signage.MainActivity

/**
 * Result of the mesh health check's ping of the target Leader. A Leader that is back after being
 * unreachable is synced from again; an unreachable one clears the status so its return is noticed.
 */
class LeaderReachableCallback(
    private val activity: MainActivity,
    private val healthAlreadyShowing: Boolean,
    private val targetIp: String,
) : (Boolean) -> Unit {
    override fun invoke(reachable: Boolean) {
        if (reachable) {
            // If health is already showing, a reachable Leader is the normal state, so no log and
            // no extra sync.
            if (!healthAlreadyShowing) {
                Log.i("MainActivity", "Leader $targetIp reachable")
                activity.reachableLeaderIp = targetIp
                activity.syncFromTargetLeader()
            }
        } else {
            Log.w("MainActivity", "Leader $targetIp unreachable, playing cached media")
            // Clearing the IP makes a later successful ping count as a return again.
            activity.reachableLeaderIp = null
        }
    }
}
