package unnamed

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.draravik.signage.LicenseManager
import com.draravik.signage.MainActivity
import com.draravik.signage.RemoteTunnelService
import com.draravik.signage.SignageSettings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fleet pairing lifecycle: pairing-code handling, applying a claim (domain + token)
 * and starting the outbound tunnel (RemoteTunnelService), leaving a group and
 * unpairing the device.
 */
class FleetPairing(
    val activity: MainActivity,
    val settings: SignageSettings,
    val cloudSession: ActivityTask,
) {
    val json = com.google.gson.Gson()

    // Callbacks supplied by MainActivity
    var onLicenseActivated: () -> Unit = DefaultCallback(0)
    var onPairingCodeReady: () -> Unit = DefaultCallback(0)
    var onCloudPairingTimedOut: () -> Unit = DefaultCallback(0)
    /**
     * Volatile so a stop written on one thread is seen by the pairing threads started here without
     * locking.
     */
    @Volatile var pairingStopped = false

    fun startPairing(onLicenseActivated: () -> Unit, onPairingCodeReady: () -> Unit, onCloudPairingTimedOut: () -> Unit) {
        // Callbacks are stored before the mode check, so unpair can reuse them even when pairing
        // stops at once outside cloud mode.
        this.onLicenseActivated = onLicenseActivated
        this.onPairingCodeReady = onPairingCodeReady
        this.onCloudPairingTimedOut = onCloudPairingTimedOut
        if (settings.applicationMode != "cloud") {
            pairingStopped = true
            return
        }

        val token = settings.remoteToken
        if (token.isNullOrBlank()) {
            // Remember when the device entered cloud mode without being paired
            if (settings.cloudModeEnteredAt == 0L) {
                settings.cloudModeEnteredAt = System.currentTimeMillis()
            }
            // Reuse the cached pairing code while it is still valid
            val cachedCode = settings.pairingCode
            if (!cachedCode.isNullOrBlank() && System.currentTimeMillis() < settings.pairingCodeExpiresAt) {
                // A cached code still inside its expiry is reported immediately. The pairing
                // thread is started either way.
                onPairingCodeReady()
            }
            // The flag is cleared before the thread starts; otherwise an earlier cancel would stop
            // the new run immediately.
            pairingStopped = false
            Thread(PairingTask(this, onCloudPairingTimedOut, onPairingCodeReady, onLicenseActivated, 0)).start()
            
            return
        }

        // Already paired: check again while the license is not entitled
        if (!LicenseManager.isEntitled()) {
            // A token is present, so only the license is rechecked, in the background, and only
            // while not entitled.
            Thread(DispatchRunnable(this, settings.remoteDomain, onLicenseActivated, 1)).start()
        }
    }

    // Stops pairing and drops the cached pairing code
    fun cancelPairingCode() {
        pairingStopped = true
        settings.pairingCode = ""
        settings.pairingCodeExpiresAt = 0L
    }

    // Asks Fleet to unpair this device, wipes the local pairing state and
    // starts pairing again.
    fun unpair() {
        // Pairing is stopped before the network call. The local reset happens even when the call
        // throws.
        pairingStopped = true
        val domain = settings.remoteDomain
        if (!domain.isNullOrBlank()) {
            try {
                httpRequest(
                    "https://pairing.example/device/unpair",
                    "POST",
                    json.toJson(mapOf("domain" to domain))
                )
            } catch (e: Exception) {
                ErrorLog.log(
                    "device/unpair call failed (continuing with local reset): ",
                    e.message,
                    "FleetPairing"
                )
            }
        }
        clearPairingState()
        // Pairing restarts with the stored license and code callbacks, but a fresh default timeout
        // callback.
        startPairing(onLicenseActivated, onPairingCodeReady, DefaultCallback(0))
    }

    fun applyClaim(device: Map<*, *>, onLicenseActivated: () -> Unit) {
        // A missing or non-string domain or token returns before any setting changes, so a bad
        // claim leaves the state untouched.
        val domain = device["domain"] as? String ?: return
        val token  = device["token"]  as? String ?: return
        settings.remoteDomain = domain
        settings.remoteToken  = token
        settings.pairingCode  = ""
        settings.pairingCodeExpiresAt = 0L

        // Leaving pairing: reset the cloud-mode timer
        settings.cloudModeEnteredAt = 0L
        Log.i("FleetPairing", "Fleet pairing claimed -- device now reachable at $domain")

        // Start the outbound tunnel
        if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(Intent(activity, RemoteTunnelService::class.java)) else activity.startService(Intent(activity, RemoteTunnelService::class.java))

        // The license check runs against the newly claimed domain on a new thread.
        Thread(DispatchRunnable(this, domain, onLicenseActivated, 1)).start()
    }

    // Clears the group locally; a paired device finishes leaving on a background thread.
    fun leaveGroup() {
        val remoteDomain = settings.remoteDomain
        // The group id is cleared locally even for an unpaired device, which returns here without
        // any remote call.
        settings.groupId = ""
        if (remoteDomain.isBlank()) {
            return
        }
        // The pending flag is set before the thread starts and is reset by clearPairingState.
        settings.leaveGroupPending = true
        Thread(ActionRunnable(8, this, remoteDomain)).start()
    }

    // Stops the tunnel and wipes all pairing state.
    fun clearPairingState() {
        // Status is set to stopped before the service is asked to stop.
        RemoteTunnelService.status = "stopped"
        activity.stopService(Intent(activity, RemoteTunnelService::class.java))
        settings.remoteToken = ""
        settings.remoteDomain = ""
        settings.pairingCode = ""
        settings.pairingCodeExpiresAt = 0L
        settings.registeredClientId = ""
        settings.groupId = ""
        settings.leaveGroupPending = false
        settings.cloudModeEnteredAt = 0L

        // cloudSession runs only after every pairing field has been cleared.
        cloudSession.invoke()
    }

    companion object {
        /**
         * Applies the device settings that the fleet's /license answer carries (clientId,
         * sessionSecret and groupId are taken by the caller): "rotation" (0, 90, 180 or 270),
         * "basicModeMuted" and "clockSourceMode" ("online"/"offline"). Absent or invalid values
         * keep the stored ones.
         */
        @JvmStatic
        fun applyRemoteConfig(context: Context, settings: SignageSettings, license: Map<String, Any?>) {
            (license["rotation"] as? Number)?.toInt()?.takeIf { it in setOf(0, 90, 180, 270) }
                ?.let { if (it != settings.rotation) settings.rotation = it }
            (license["basicModeMuted"] as? Boolean)
                ?.let { if (it != settings.basicModeMuted) settings.basicModeMuted = it }
            (license["clockSourceMode"] as? String)?.takeIf { it == "online" || it == "offline" }
                ?.let { if (it != settings.clockSourceMode) settings.clockSourceMode = it }
        }

        /**
         * One-shot HTTP helper for Fleet calls.
         * Returns the response body on a 2xx response, null otherwise.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun httpRequest(urlStr: String, method: String, body: String?): String? {
            val conn = URL(Endpoints.resolve(urlStr)).openConnection() as HttpURLConnection
            return try {
                conn.requestMethod = method
                // With 8000 ms each for connect and read, a silent server fails after about 16 s.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("content-type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // A non-2xx status returns null. Connection and I/O errors throw IOException
                // instead.
                if (code in 200..299) conn.inputStream.bufferedReader().readText() else null
            } finally {
                // Disconnect runs on every path, including exceptions.
                conn.disconnect()
            }
        }
    }
}
