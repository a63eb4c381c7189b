/*
 * Background runnable that does one of two jobs chosen by kind, reading payload and handler as
 * different types for each. With kind 0 it loops until pairingStopped is set: it rolls the
 * settings back to advance mode once cloud mode has gone unclaimed for 15 minutes, keeps a
 * registered eight-character pairing code fresh, and polls the server every 5 seconds until that
 * code is claimed. Any other kind runs one group state sync for the domain in payload: it retries
 * a pending group leave, detects a remote unpair, copies credentials, config and a license key,
 * and starts a group push catch-up through handler.
 */
package unnamed

import android.util.Log
import com.draravik.signage.LicenseManager
import java.security.SecureRandom
import java.util.Random

// kind 0 runs the pairing loop, any other kind syncs the group state once
class PairingTask(
    val pairing: FleetPairing,
    val payload: Any?,
    val onChange: () -> Unit,
    val handler: Function<*>,
    val kind: Int
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Kind 0 expects payload to be the timeout callback and handler the claim callback; other
        // kinds expect a domain string and a pull function, and a value of the wrong type fails at
        // the cast.
        when (kind) {
            0 -> {
                val onTimedOut = payload as () -> Unit
                val onClaimed = handler as () -> Unit
                // pairingStopped is read again at the top of each pass, so setting it elsewhere
                // ends the loop after the current pass.
                while (!pairing.pairingStopped) {
                    val cloudModeEnteredAt = pairing.settings.cloudModeEnteredAt
                    // A cloudModeEnteredAt of 0 means no start time is recorded and disables the
                    // timeout; otherwise 15 * 60 * 1000 = 900000 ms must have passed since it.
                    if (cloudModeEnteredAt != 0L && System.currentTimeMillis() - cloudModeEnteredAt >= 15 * 60 * 1000L) {
                        Log.i(
                            "FleetPairing",
                            "Cloud pairing timed out after 15m unclaimed -- rolling back to Advance"
                        )
                        // Stops the loop, returns to advance mode and clears the start time and
                        // code, so a later start does not reuse a stale code.
                        pairing.pairingStopped = true
                        pairing.settings.applicationMode = "advance"
                        pairing.settings.cloudModeEnteredAt = 0L
                        pairing.settings.pairingCode = ""
                        pairing.settings.pairingCodeExpiresAt = 0L
                        onTimedOut()
                        break
                    }
                    // A new code is made when none is stored or the stored one has expired; a code
                    // stored at time T stays in use until T + 600000 ms.
                    if (pairing.settings.pairingCode.isBlank() || System.currentTimeMillis() >= pairing.settings.pairingCodeExpiresAt) {
                        val random: Random = SecureRandom()
                        // Eight characters, each picked by SecureRandom from the 36 letters and
                        // digits in the string.
                        val code = (1..8).map {
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[random.nextInt(36)]
                        }.joinToString("")
                        // The code counts as registered only when the POST returns a non-null
                        // body; an exception also counts as a failure.
                        val registered = try {
                            val deviceId = LicenseManager.getDeviceId(pairing.activity)
                            FleetPairing.httpRequest(
                                "https://fleet.example/pair/register", "POST",
                                pairing.json.toJson(mapOf("code" to code, "deviceId" to deviceId))
                            ) != null
                        } catch (e: Exception) {
                            Log.w("FleetPairing", "registerCode failed: ${e.message}")
                            false
                        }
                        // On failure nothing is stored; the loop waits 5 seconds and starts over,
                        // so the timeout check still runs between retries.
                        if (!registered) {
                            Log.w(
                                "FleetPairing",
                                "Fleet pairing: could not reach Worker to register/refresh code, retrying shortly"
                            )
                            Thread.sleep(5000L)
                            continue
                        }
                        // Checked again because pairing may have been stopped while registration
                        // ran; then the new code is neither stored nor announced through onChange.
                        if (pairing.pairingStopped) return
                        pairing.settings.pairingCode = code
                        // The code is saved only after the server accepted it, and onChange tells
                        // the caller a new code is ready.
                        pairing.settings.pairingCodeExpiresAt = System.currentTimeMillis() + 10 * 60 * 1000L
                        onChange()
                    }
                    // Polls the status of the current code; a null reply, a parse failure or any
                    // status other than claimed falls through to the 5 second sleep.
                    try {
                        val sj = FleetPairing.httpRequest(
                            "https://fleet.example/pair/status?code=" + pairing.settings.pairingCode,
                            "GET", null
                        )
                        if (sj != null) {
                            val sm = pairing.json.fromJson(
                                sj, MutableMap::class.java
                            ) as Map<String, Any?>
                            if (sm["status"] == "claimed") {
                                // applyClaim receives the whole status map and the claim callback,
                                // and the task ends with no further sleep.
                                pairing.applyClaim(sm, onClaimed)
                                return
                            }
                        }
                    } catch (e: Exception) {
                        Log.w("FleetPairing", "pairing poll failed: ${e.message}")
                    }
                    Thread.sleep(5000L)
                }
            }
            else -> {
                // For a sync, payload is this device's domain and handler pulls a group push given
                // a source domain, its peers and a version.
                val domain = payload as String
                val pullGroupPush = handler as (String, List<Map<String, Any?>>, Long) -> Unit
                // Runs before the license fetch, so a leave accepted here has already cleared the
                // flag when groupId is decided below.
                if (pairing.settings.leaveGroupPending) {
                    try {
                        // The pending flag is cleared only when the console accepts the leave;
                        // otherwise the leave is retried on the next sync.
                        if (FleetPairing.httpRequest(
                            "https://fleet.example/device/leave-group", "POST",
                            pairing.json.toJson(mapOf("domain" to domain))
                        ) != null) pairing.settings.leaveGroupPending = false
                    } catch (e: Exception) {
                        Log.w("FleetPairing", "leave-group retry failed: ${e.message}")
                    }
                }
                // Any exception while fetching, parsing or applying the license reply is logged
                // and ends this sync without a retry.
                try {
                    val lj = FleetPairing.httpRequest("https://fleet.example/license?domain=$domain", "GET", null)
                    if (lj != null) {
                        val lm = pairing.json.fromJson(
                            lj, MutableMap::class.java
                        ) as Map<String, Any?>
                        // A clientId key present with a null value marks a remote unpair, unlike
                        // an absent key; local pairing state is then cleared, pairing restarts
                        // with the stored callbacks and an empty third callback, and nothing else
                        // in the reply is applied.
                        if (lm.containsKey("clientId") && lm["clientId"] == null) {
                            Log.i(
                                "FleetPairing",
                                "Detected remote unpair (Worker no longer knows this domain) -- resetting locally"
                            )
                            pairing.clearPairingState()
                            pairing.startPairing(pairing.onLicenseActivated, pairing.onPairingCodeReady, {})
                            return
                        }
                        // Credentials are overwritten only by non-blank strings, so a reply that
                        // omits them or sends empty values keeps the stored ones.
                        val workerClientId = lm["clientId"] as? String
                        if (!workerClientId.isNullOrBlank()) {
                            pairing.settings.registeredClientId = workerClientId
                        }
                        val workerSessionSecret = lm["sessionSecret"] as? String
                        if (!workerSessionSecret.isNullOrBlank()) {
                            pairing.settings.sessionSecret =
                                workerSessionSecret
                        }
                        // While a leave is still pending the stored groupId is kept, so the reply
                        // cannot reassign the group being left; otherwise a missing groupId clears
                        // it to empty.
                        if (!pairing.settings.leaveGroupPending) {
                            pairing.settings.groupId = lm["groupId"] as? String ?: ""
                        }
                        FleetPairing.applyRemoteConfig(pairing.activity, pairing.settings, lm)
                        // A remote key is tried only when the device is not yet licensed, and
                        // onChange fires only if activateKey reports success.
                        if (LicenseManager.currentLicense.status != LicenseManager.LicenseState.LICENSED
                        ) {
                            val remoteKey =
                                lm["key"] as? String
                            if (!remoteKey.isNullOrBlank() && LicenseManager.activateKey(
                                    pairing.activity, remoteKey
                                )
                            ) {
                                onChange()
                            }
                        }
                        val groupPush = lm["groupPush"] as? Map<String, Any?>
                        if (groupPush != null) {
                            // The version arrives as a Double and is truncated to Long, so 4.0
                            // becomes 4; a missing or non-numeric version gives 0, which never
                            // exceeds a stored version of 0 or more.
                            val workerVersion =
                                (groupPush["version"] as? Double)?.toLong() ?: 0L
                            val sourceDomain = groupPush["sourceDeviceDomain"] as? String
                            val sourcePeers =
                                (groupPush["peers"] as? List<Map<String, Any?>>)
                                    ?: emptyList()
                            // Catch-up runs only for a newer version from another device: local 3
                            // and server 4 from a different domain pulls, while an equal version,
                            // a blank source or this device's own domain is skipped.
                            if (workerVersion > pairing.settings.lastAppliedPushVersion && !sourceDomain.isNullOrBlank() && sourceDomain != domain) {
                                Log.i(
                                    "FleetPairing",
                                    "Group push catch-up: local=${pairing.settings.lastAppliedPushVersion} worker=$workerVersion, pulling from $sourceDomain"
                                )
                                pullGroupPush(sourceDomain, sourcePeers, workerVersion)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w("FleetPairing", "group state sync failed: ${e.message}")
                }
            }
        }
    }
}
