/*
 * The pushed version is recorded whether or not the pull changed anything; only a change triggers
 * a reload.
 */
package unnamed

import com.draravik.signage.MainActivity

/** Result of a group-push media pull: records the applied push version and reloads on change. */
class FleetSyncCallback(private val activity: MainActivity, private val sinceVersion: Long) : (Boolean) -> Unit {
    override fun invoke(changed: Boolean) {
        activity.signageSettings.lastAppliedPushVersion = sinceVersion
        if (changed) activity.reloadContent()
    }
}
