/*
 * Maps an integer id to one action on the activity. Some ids return a value: JSON, screen size,
 * file durations, synced time, the epoch, peer status or an SSID list. The other ids run a side
 * effect and return Unit. Ids 0 and 1 cancel the pairing code before starting a background thread,
 * ids 3 to 5 post runnables to the main handler, and id 12 tears everything down and ends the
 * process. Any id outside 0 to 16 dismisses the modal.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.net.wifi.WifiManager
import com.draravik.signage.MainActivity
import com.draravik.signage.SyncManager
import kotlin.system.exitProcess

// MainActivity callbacks, the action is picked by id.
class MainActivityTask(
    private val activity: MainActivity,
    private val id: Int,
) : () -> Any? {
    /**
     * The return type is Any?, so each caller must cast the result to the type its id yields.
     */
    override fun invoke(): Any? {
        return when (id) {
        // Cancelling first sets pairingStopped and clears the cached code before the runnable
        // starts on its own thread.
        0 -> {
            activity.fleetPairing.cancelPairingCode()
            Thread(MainActivityRunnable(activity, 20)).start()
            Unit
        }
        1 -> {
            activity.fleetPairing.cancelPairingCode()
            Thread(MainActivityRunnable(activity, 0)).start()
            Unit
        }
        2 -> {
            val pairing = activity.fleetPairing
            // Reuses the callbacks already stored on FleetPairing. startPairing still returns
            // early unless the application mode is "cloud".
            pairing.startPairing(pairing.onLicenseActivated, pairing.onPairingCodeReady, pairing.onCloudPairingTimedOut)
            Unit
        }
        3 -> {
            // Posted rather than run directly, so the runnable executes on the handler's looper
            // thread, not the caller's.
            activity.mainHandler.post(MainActivityRunnable(activity, 21))
            Unit
        }
        4 -> {
            activity.mainHandler.post(MainActivityRunnable(activity, 1))
            Unit
        }
        5 -> {
            activity.mainHandler.post(MainActivityRunnable(activity, 2))
            Unit
        }
        6 ->  {
            // serverTime is this device's clock at call time. For example, epoch 5 gives
            // {"epoch":5,"serverTime":<now in ms>}.
            val data =
                mapOf("epoch" to activity.playlistEpoch, "serverTime" to System.currentTimeMillis())
            val dataJson = com.google.gson.Gson().toJson(data)
            dataJson
        }
        7 -> {
            // The first value is the width and the second is the height, both in pixels from the
            // current display metrics.
            Pair(
                activity.resources.displayMetrics.widthPixels,
                activity.resources.displayMetrics.heightPixels
            )
        }
        8 -> {
            activity.fileDurations
        }
        9 -> {
            activity.getSyncedTime()
        }
        10 ->  {
                val mgr = activity.espProvisioner.context
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
                val list: List<String> = try {
                    // Only SSIDs with the "DraravikRTC-" prefix are kept. If reading the results
                    // throws, an empty list is returned instead.
                    mgr.scanResults
                        .mapNotNull { it.SSID }
                        .filter { ssid -> ssid.startsWith("DraravikRTC-") }
                        .toList()
                } catch (e: Exception) {
                    ErrorLog.log("Reading scan results failed: ", e.message, "EspProvisioner")
                    emptyList()
                }
                // The list above is read before the new scan is requested, so each call returns
                // the previous scan's results and triggers a fresh scan for the next call.
                try { mgr.startScan() } catch (e: Exception) { ErrorLog.log("startScan failed: ", e.message, "EspProvisioner") }
                list
        }
        11 -> {
             activity.reloadContent()
             Unit
        }
        // Shutdown path. Each teardown step has its own try, so one failure does not skip the
        // steps after it.
        12 -> {
            val handler = activity.mainHandler
            // Servers, players, sound, the wake lock and the handler callbacks are released only
            // when services were started. Leaving lock task and ending the process run in every
            // case.
            if (activity.servicesStarted) {
                try {
                    activity.webServer?.stop()
                } catch (e: Exception) {
                    ErrorLog.log("webServer stop: ", e.message, "MainActivity")
                }
                try {
                    activity.syncManager.stopServices()
                } catch (e: Exception) {
                    ErrorLog.log("syncManager stop: ", e.message, "MainActivity")
                }
                try {
                    for (player in activity.zonePlayers) {
                        player.stop()
                    }
                } catch (e: Exception) {
                    ErrorLog.log("zonePlayers release: ", e.message, "MainActivity")
                }
                try {
                    activity.bgSound?.release()
                } catch (e: Exception) {
                    ErrorLog.log("bgSound release: ", e.message, "MainActivity")
                }
                try {
                    val wakeLock = activity.wakeLock
                    if (wakeLock != null && wakeLock.isHeld) {
                        wakeLock.release()
                    }
                } catch (e: Exception) {
                    ErrorLog.log("wakeLock release: ", e.message, "MainActivity")
                }
                // Removes the three pending runnables from the main handler so they cannot fire
                // during shutdown.
                activity.pendingRunnable?.let { handler.removeCallbacks(it) }
                activity.repeatingRunnable?.let { handler.removeCallbacks(it) }
                activity.delayedRunnable?.let { handler.removeCallbacks(it) }
            }
            try {
                val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // stopLockTask is called only while lock task mode is active.
                if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                    activity.stopLockTask()
                }
            } catch (e: Exception) {
                ErrorLog.log("stopLockTask: ", e.message, "MainActivity")
            }
            activity.finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(0)
        }
        13 -> {
                // Ids 13 and 16 both return playlistEpoch.
                activity.playlistEpoch
        }
        14 ->  {
            activity.syncFromTargetLeader()
            Unit
        }
        15 ->  {
             // Idle time since the last activity. A lastActivityTime of 0 means nothing has been
             // recorded and yields Long.MAX_VALUE; a last activity 3000 ms ago yields 3000.
             SyncManager.PeerStatus(
                if (activity.lastActivityTime == 0L) Long.MAX_VALUE
                    else System.currentTimeMillis() - activity.lastActivityTime,
                activity.playlistEpoch
            )
        }
        16 -> {
             activity.playlistEpoch
        }
        else -> {
            // Reached by any id not matched above.
            activity.dismissModal()
            Unit
        }
        }
    }
}
