/*
 * Runs one operation on the main activity, chosen by the integer action code given at
 * construction, each time the task is invoked. Side-effect actions return Unit, and the others
 * return a value read from the activity or its managers: the playlist epoch, peer status, client
 * id, peer addresses, SSID, a status map or the media directory. Several codes only post a
 * DelayedRunnable2 to the activity's main handler, so that work runs later on the handler's
 * thread. Code 11 ends the process, and any code outside 0 to 28 starts service discovery.
 */
package unnamed

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Process
import android.util.Log

import androidx.core.content.FileProvider

import com.draravik.signage.LicenseManager
import com.draravik.signage.MainActivity
import com.draravik.signage.R
import com.draravik.signage.SyncManager
import com.draravik.signage.UpdateManager

import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface

import kotlin.system.exitProcess

class ActivityTask(val activity: MainActivity, val action: Int) : Task {
    override fun invoke(): Any? = when (this.action) {
        0 -> {
            // The license state is updated before the activity applies it, so the activity acts on
            // the fresh state rather than a stale one.
            LicenseManager.updateLicenseState(this.activity)
            this.activity.applyLicenseState()
            Unit
        }
        1 -> {
            this.activity.reloadContent()
            Unit
        }
        2 -> this.activity.playlistEpoch
        3 -> {
            this.activity.showMenu()
            Unit
        }
        4 -> {
            this.activity.returnToPlayback()
            Unit
        }
        // The first value is milliseconds since the last recorded activity; a lastActivityTime of
        // 0 means none was recorded and gives Long.MAX_VALUE, otherwise now 10_000 and last 4_000
        // give 6_000.
        5 -> SyncManager.PeerStatus(
            if (this.activity.lastActivityTime == 0L) Long.MAX_VALUE else System.currentTimeMillis() - this.activity.lastActivityTime,
            this.activity.playlistEpoch
        )
        // Returns the same value as code 2, as code 9 repeats code 4.
        6 -> this.activity.playlistEpoch
        7 -> {
            this.activity.showMediaManager()
            Unit
        }
        8 -> {
            this.activity.showPlaylists()
            Unit
        }
        9 -> {
            this.activity.returnToPlayback()
            Unit
        }
        10 -> {
            this.activity.showLayouts()
            Unit
        }
        11 -> {
            try {
                // Lock task mode is stopped before finishing, and a failure is only logged, so the
                // shutdown below still goes ahead.
                val activityManager = this.activity.getSystemService("activity") as ActivityManager
                if (activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) {
                    this.activity.stopLockTask()
                }
            } catch (e: Exception) {
                ErrorLog.log("stopLockTask: ", e.message, "MainActivity")
            }
            this.activity.finishAffinity()
            // The process is killed after its activities are finished; exitProcess gives this
            // branch the type Nothing, so code 11 never returns a value.
            Process.killProcess(Process.myPid())
            exitProcess(0)
        }
        12 -> this.activity.signageSettings.registeredClientId
        13 -> {
            // The runnable is posted, not run here, so invoke returns before it executes; the
            // number it carries is its own code and does not match this task's code.
            this.activity.mainHandler.post(DelayedRunnable2(this.activity, 17))
            Unit
        }
        14 -> {
            this.activity.mainHandler.post(DelayedRunnable2(this.activity, 16))
            Unit
        }
        15 -> {
            this.activity.mainHandler.post(DelayedRunnable2(this.activity, 14))
            Unit
        }
        16 -> {
            this.activity.mainHandler.post(DelayedRunnable2(this.activity, 15))
            Unit
        }
        17 -> {
            this.activity.mainHandler.post(DelayedRunnable2(this.activity, 4))
            Unit
        }
        18 -> {
            this.activity.showDeviceInfo()
            Unit
        }
        19 -> {
            val activity = this.activity
            val builder = AlertDialog.Builder(activity, R.style.Theme_Signage_Dialog).setTitle("Unpair this device?")
            builder.setMessage(
                "This erases everything on this device -- all media, playlists, and layouts -- and disconnects it from its client completely. This can't be undone. A fresh pairing code will be shown afterward.")
            // Only the positive button acts; Cancel has no listener and just dismisses the dialog,
            // and the branch yields Unit.
            val listener = UnpairClickListener(activity, 0)
            builder.setPositiveButton("Unpair", listener)
            builder.setNegativeButton("Cancel", null)
            builder.create().show()
        }
        20 -> {
            this.activity.hideEdgePanel()
            var deviceOwner = false
            val devicePolicyManager = this.activity.getSystemService(DevicePolicyManager::class.java)
            if (devicePolicyManager != null) {
                try {
                    // Any exception leaves deviceOwner false, which falls back to the
                    // user-confirmed install intent.
                    deviceOwner = devicePolicyManager.isDeviceOwnerApp(this.activity.packageName)
                } catch (exception: Exception) {
                }
            }
            if (deviceOwner) UpdateManager.installSilently(this.activity) else {
                UpdateManager.updateApkFile(this.activity).also { apkFromStore ->
                    if (!apkFromStore.exists()) {
                        // Without an APK on disk nothing is launched and only a warning is logged.
                        Log.w("UpdateManager", "launchInstallIntent called with no verified APK on disk")
                    } else {
                        val activity = this.activity
                        val nh1 = FileProvider.c(activity, activity.packageName + ".updateprovider")
                        // The canonical path has symlinks and ".." resolved, so the prefix test
                        // below compares real locations.
                        val tp = try { apkFromStore.canonicalPath } catch (iOException : IOException) {
                            throw IllegalArgumentException("Failed to resolve canonical path for $apkFromStore")}
                        // The deepest configured root that contains the APK
                        val entry = nh1.b.entries.asSequence().filter {
                            // Appending "/" makes a root match only on a whole path segment, so a
                            // root "/a/b" does not match "/a/bc/x.apk".
                            FileProvider.a(tp).startsWith(FileProvider.a(it.value.path) + "/")}.maxByOrNull {it.value.path.length}
                        if (entry == null) throw IllegalArgumentException(ErrorLog.join(
                            "Failed to find configured root that contains ", tp)) else {
                            val rootPath = entry.value.path
                            // With root "/data/up" and path "/data/up/app.apk", skipping length +
                            // 1 drops the separator and leaves "app.apk"; a root ending in "/" has
                            // no extra character to skip.
                            val relativePath = if (rootPath.endsWith("/")) tp.substring(rootPath.length) else
                                tp.substring(rootPath.length + 1)
                            // The root key is fully encoded, while the relative path keeps "/"
                            // unencoded so its directory levels survive.
                            val pp = Uri.encode(entry.key) + "/" + Uri.encode(relativePath, "/")
                            val bd = Uri.Builder().scheme("content").authority(nh1.a).encodedPath(pp).build()
                            // The read grant lets the package installer open the content URI, and
                            // NEW_TASK starts it in its own task.
                            this.activity.startActivity(Intent("android.intent.action.VIEW").setDataAndType(bd,
                                "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                }
            }
            Unit
        }
        21 -> {
            this.activity.hideEdgePanel()
            this.activity.returnToPlayback()
            Unit
        }
        22 -> {
            this.activity.showPlaylists()
            Unit
        }
        // Addresses of peers of this client (or of no client) that are not this device's own
        23 -> if (!LicenseManager.isLicensed()) emptyList<String>() else {
            val syncManager = this.activity.syncManager
            // Enumerating interfaces may fail; the empty set it then yields means no peer address
            // is excluded as this device's own.
            val set = try { NetworkInterface.getNetworkInterfaces().asSequence().filter {
                !(it.isLoopback) && it.isUp }.flatMap { it.inetAddresses.asSequence() }
                .filterIsInstance<Inet4Address>().mapNotNull { it.hostAddress }.toSet() }
            catch (exception : Exception){ emptySet() }
            // The source's result is cast to String, so any other result type throws here.
            val clientId = syncManager.clientIdSource.invoke() as String
            // A peer with a blank client id counts as matching, and duplicates are dropped before
            // this device's own IPv4 addresses are removed.
            syncManager.resolvedPeers.values.filter { it.second.isBlank() || it.second == clientId }.map { it.first }
                .distinct().filter { it !in set }
        }
        // SSID without its surrounding quotes
        24 -> try {
            val wifiManager = this.activity.applicationContext.getSystemService("wifi") as WifiManager
            // A null connection info or SSID gives "", as does any exception above.
            wifiManager.connectionInfo?.ssid?.trim('"') ?: ""
        } catch (exception : Exception) { "" }
        25 -> {
            // clientId is null while unregistered, and the pairing code is included only while no
            // remote token is stored.
            val state = LicenseManager.refreshLicenseState(this.activity)
            mapOf<String, Any ?>(
                "state" to state.status.name,
                "remainingMs" to state.remainingMs,
                "deviceId" to LicenseManager.getDeviceFingerprint(this.activity),
                "localIp" to MainActivity.getLocalIpAddress(),
                "clientId" to this.activity.signageSettings.registeredClientId.takeIf { it.isNotBlank() },
                "pairingCode" to this.activity.currentPairingCode()
                    ?.takeIf { this.activity.signageSettings.remoteToken.isBlank() }
            )
        }
        26 -> {
            val state = LicenseManager.updateLicenseState(this.activity)
            // The runnable is posted after the update, and the returned map reflects the new state
            // without waiting for it.
            this.activity.mainHandler.post(DelayedRunnable2(this.activity, 24))
            mapOf<String, Any?>("state" to state.status.name)
        }
        27 -> {
            this.activity.fleetPairing.leaveGroup()
            Unit
        }
        // The result of mkdirs is ignored, so the File is returned whether or not the directory
        // could be created.
        28 -> File(this.activity.applicationContext.filesDir, "SignageMedia").apply { this.mkdirs() }
        else -> {
            if (LicenseManager.isLicensed()) {
                val syncManager = this.activity.syncManager
                // Discovery starts only when licensed and no listener exists, so repeated calls do
                // not register a second one.
                if (syncManager.discoveryListener == null) syncManager.beginServiceDiscovery()
            }
            Unit
        }
    }
}
