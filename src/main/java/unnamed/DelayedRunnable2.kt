/*
 * Runs a MainActivity action chosen by kind when posted: 7 reloads content, 24 reapplies the
 * licence state, 26 refreshes and applies it and posts itself again, and any other kind logs a
 * warning.
 */
package unnamed

import android.util.Log
import com.draravik.signage.LicenseManager
import com.draravik.signage.MainActivity

/** An activity action run on the main thread, chosen by kind. */
class DelayedRunnable2(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // The layouts or playlists changed.
            7 -> activity.reloadContent()
            // The licence state was updated.
            24 -> activity.applyLicenseState()
            // Periodic licence refresh; it posts itself again.
            26 -> {
                LicenseManager.updateLicenseState(activity)
                activity.applyLicenseState()
                // Posting this same instance again repeats the refresh every refreshIntervalMs
                // until it is removed from mainHandler.
                activity.mainHandler.postDelayed(this, activity.refreshIntervalMs)
            }
            else -> Log.w("MainActivity", "No action for kind $kind")
        }
    }
}
