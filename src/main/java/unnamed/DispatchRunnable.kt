/*
 * Runs one of six background jobs, each with its three untyped arguments cast to the types that
 * job expects. The jobs are starting a font load, polling a licensing endpoint until the device is
 * entitled, refreshing a cached item list, forwarding a request or an item event, and downloading
 * and verifying an update package. The constructor fixes taskId, so each instance does one job.
 * Every branch casts its arguments without checking them, so wrong types for a taskId surface as a
 * ClassCastException from run. The license and update jobs block the thread that runs them on
 * network I/O or long sleeps.
 */
package unnamed

import android.app.admin.DevicePolicyManager
import android.util.Log
import android.util.Pair
import com.google.common.collect.ImmutableList
import com.draravik.signage.LicenseManager
import com.draravik.signage.UpdateDownloadService
import com.draravik.signage.UpdateManager
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ThreadPoolExecutor

// Background task whose work is selected by taskId.
class DispatchRunnable(
    @JvmField val primaryArg: Any?,
    @JvmField val secondaryArg: Any?,
    @JvmField val tertiaryArg: Any?,
    @JvmField val taskId: Int
) : Runnable {
    override fun run() {
        when (taskId) {
            // Font job: looks up a provider for the request. Any failure in this block, including
            // a missing provider, reaches onFailed and shuts down the executor that was passed in.
            0 -> {
                val holder = primaryArg as FontRequestHolder
                val callback = secondaryArg as InitCallback
                val executor = tertiaryArg as ThreadPoolExecutor
                try {
                    val providerInfo =
                        FontProviderRegistry.lookup(holder.request)
                            ?: throw RuntimeException(
                                "EmojiCompat font provider not available on this device."
                            )
                    val loader = (providerInfo.loader as FontProvider) as FontLoader
                    // The executor is stored under the loader's own lock before load is called, so
                    // it is in place when loading starts.
                    synchronized(loader.lock) { loader.executor = executor }
                    (providerInfo.loader as FontProvider)
                        .load(
                            LoadCallback(
                                callback,
                                executor
                            )
                        )
                } catch (e: Throwable) {
                    callback.onFailed(e)
                    executor.shutdown()
                }
            }
            // License poll: runs until LicenseManager reports entitlement or 1000 attempts have
            // run. Entitlement is rechecked before each attempt, so an already entitled device
            // returns at once without sending a request.
            1 -> {
                val pairing = primaryArg as FleetPairing
                val domain = secondaryArg as String
                val onActivated = tertiaryArg as () -> Unit
                var attempt = 0
                while (!LicenseManager.isEntitled() && attempt < 1000) {
                    try {
                        val url =
                            "https://licensing.example/license?domain=$domain"
                        // A null response skips parsing but still counts as an attempt and waits.
                        // Client id and session secret are saved whenever they are non-blank, even
                        // if the same response carries no usable key.
                        FleetPairing.httpRequest(url, "GET", null)?.let { resp ->
                            val body =
                                pairing.json.fromJson(resp, Map::class.java) as Map<String, Any?>
                            (body["clientId"] as? String)?.takeIf { it.isNotBlank() }
                                ?.let { cid -> pairing.settings.setRegisteredClientId(cid) }
                            (body["sessionSecret"] as? String)?.takeIf { it.isNotBlank() }
                                ?.let { s -> pairing.settings.setSessionSecret(s) }
                            val key =
                                body["key"] as? String
                            // Only a non-blank key that activateKey accepts ends the loop. The
                            // return leaves run without the final sleep, and onActivated runs on
                            // this background thread.
                            if (!key.isNullOrBlank() &&
                                LicenseManager.activateKey(pairing.activity, key)
                            ) {
                                Log.i("FleetPairing", "Fleet license activated")
                                onActivated.invoke()
                                return
                            }
                        }
                    } catch (e: Exception) {
                        // Request and parse errors are only logged, and the loop carries on to its
                        // next attempt.
                        ErrorLog.log(
                            "license poll failed: ",
                            e.message,
                            "FleetPairing"
                        )
                    }
                    // Example: attempts 1 to 3 each wait 30,000 ms, so requests go out at about 0,
                    // 30, 60 and 90 s, then 86,400,000 ms apart. The sleep is outside the try, so
                    // an interrupt ends run with InterruptedException.
                    attempt++
                    // Poll every 30 s for the first three attempts, then once a day.
                    Thread.sleep(if (attempt <= 3) 30_000L else 24L * 60 * 60 * 1000)
                }
            }
            // List refresh: replaces the cached items with an immutable copy of the provider's
            // current list. An empty list leaves firstItem and selectedItem at their earlier
            // values.
            2 -> {
                val stage = primaryArg as PendingLoad
                val callback = secondaryArg as ListProvider
                val outputRef = tertiaryArg as ItemRef
                val state = stage.loadState as LoadState
                val files = callback.currentItems()
                val cache = state.queueHolder as ResultHolder
                val lock = state.lock as Lock
                cache.items = ImmutableList.copyOf(files)
                if (!files.isEmpty()) {
                    cache.firstItem = files[0] as ItemRef
                    cache.selectedItem = outputRef
                }
                // The current item is resolved only while it is null, so later refreshes keep a
                // value that is already set.
                if (cache.currentItem == null) {
                    cache.currentItem =
                        ResultHolder.resolveCurrent(
                            lock,
                            cache.items,
                            cache.firstItem,
                            cache.params as Default?
                        )
                }
                // This step runs on every refresh, pushing the player's current state into the
                // holder whether or not the list changed.
                cache.update((lock as BackgroundPlayer).currentState())
            }
            // Passes the request's index and item, together with the scope, to the dispatcher.
            3 -> {
                val req = primaryArg as Request
                val source = secondaryArg as Dispatcher
                val sink = tertiaryArg as Scope2
                source.dispatch(req.index, req.item, sink)
            }
            // Forwards the pair's index and item, with the scope, to the owner's load state.
            4 -> {
                val target = primaryArg as PairHolder
                val event = secondaryArg as Pair<Int, ItemRef>
                val scope = tertiaryArg as Scope2
                (target.owner as Owner).let { it.state as LoadState }
                    .notifyItem(event.first, event.second, scope)
            }
            else -> {
                // Update download: reached by any taskId other than 0 to 4. downloadState moves
                // from downloading to either failed or verified. Each failure return and the
                // normal end call stopSelf.
                val service = primaryArg as UpdateDownloadService
                val downloadUrl = secondaryArg as String
                val expectedChecksum = tertiaryArg as String?
                var connection: HttpURLConnection? = null
                UpdateDownloadService.downloadState = "downloading"
                val apkFile = UpdateManager.updateApkFile(service)
                try {
                    val conn =
                        (
                            URL(Endpoints.resolve(downloadUrl)).openConnection() as HttpURLConnection
                        ).also { connection = it }
                    // 15,000 ms limits both connecting and each read wait. A timeout throws and
                    // takes the catch path.
                    conn.connectTimeout = 15000
                    conn.readTimeout = 15000
                    conn.connect()
                    // Any status outside 200 to 299, such as 304 or 404, fails the download before
                    // the body is read. The finally block still disconnects on this return.
                    if (conn.responseCode !in 200..299) {
                        Log.w(
                            "UpdateDownloadService",
                            "APK download failed: HTTP ${conn.responseCode}"
                        )
                        UpdateDownloadService.downloadState = "failed"
                        service.stopSelf()
                        return
                    }
                    conn.inputStream.use { input ->
                        apkFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                } catch (e: Exception) {
                    Log.w("UpdateDownloadService", "APK download failed: ${e.message}")
                    // A partly written file is deleted so no truncated package is left behind.
                    apkFile.delete()
                    UpdateDownloadService.downloadState = "failed"
                    service.stopSelf()
                    return
                } finally {
                    connection?.disconnect()
                }
                val computed =
                    try {
                        // Reads the whole file into memory and hashes it. Each byte becomes two
                        // lowercase hex digits, so 0x0a gives 0a and the 32-byte SHA-256 result
                        // becomes a 64-character string.
                        val digest =
                            MessageDigest.getInstance("SHA-256")
                                .digest(apkFile.readBytes())
                        digest.joinToString("") { "%02x".format(it) }
                    } catch (e: Exception) {
                        ErrorLog.log(
                            "checksum computation failed: ",
                            e.message,
                            "UpdateDownloadService"
                        )
                        null
                    }
                // Case is ignored, so an uppercase expected value still matches. A null expected
                // checksum or a failed hash both count as a mismatch, and the file is discarded.
                val checksumOk =
                    computed != null &&
                        expectedChecksum != null &&
                        computed.equals(expectedChecksum, ignoreCase = true)
                if (!checksumOk) {
                    Log.w(
                        "UpdateDownloadService",
                        "APK checksum mismatch -- discarding download, will retry next poll cycle"
                    )
                    apkFile.delete()
                    UpdateDownloadService.downloadState = "failed"
                    service.stopSelf()
                    return
                }
                Log.i(
                    "UpdateDownloadService",
                    "APK verified, handing off to install"
                )
                UpdateDownloadService.downloadState = "verified"
                val appContext = service.applicationContext
                val devicePolicyManager =
                    appContext.getSystemService(
                        DevicePolicyManager::class.java
                    )
                // A null DevicePolicyManager and an exception from the check both yield false.
                val isDo =
                    try {
                        devicePolicyManager?.isDeviceOwnerApp(appContext.packageName) == true
                    } catch (e: Exception) {
                        false
                    }
                // Install starts only when this app is device owner. Otherwise the verified file
                // stays on disk and the state stays verified.
                if (isDo) {
                    UpdateManager.installUpdate(service.applicationContext)
                }
                service.stopSelf()
            }
        }
    }
}
