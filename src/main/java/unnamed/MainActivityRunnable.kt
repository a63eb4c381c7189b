/*
 * One Runnable class dispatches several pairing follow-ups by an integer kind, so each can be
 * posted to a handler or started on a thread without a separate class.
 */
package unnamed

import com.draravik.signage.MainActivity

/** Pairing follow-ups: kinds 20 and 0 run on their own thread, the others on the main thread. */
class MainActivityRunnable(private val activity: MainActivity, private val kind: Int) : Runnable {
    override fun run() {
        // A kind not listed here falls through the when and does nothing.
        when (kind) {
            // Unpair from the console and start pairing afresh.
            20 -> activity.fleetPairing.unpair()
            // Drop the pairing locally.
            0 -> activity.fleetPairing.clearPairingState()
            // A claim activated the licence.
            21 -> {
                activity.applyLicenseState()
                activity.showPairingCode()
            }
            // A pairing code is ready to show.
            1 -> activity.showPairingCode()
            // Unclaimed for too long: back to advance mode.
            2 -> {
                activity.showPairingCode()
                activity.reloadContent()
            }
        }
    }
}
