/*
 * Runs the fleet networking of a signage display. It advertises and discovers Leader services over
 * NSD, pulls layout, playlist and media data from a Leader or from WAN peers over HTTP(S), and
 * sends or receives UDP broadcasts for content-changed notices, peer beacons and clock samples.
 * Most background work runs as coroutines on the shared IO coroutineScope, and each is kept in a
 * Job field so a restart can cancel the earlier one; stopServices tears down the jobs, sockets,
 * NSD listeners and multicast lock it holds. A media pull reads the /api/files manifest, downloads
 * missing or size-mismatched files through resumable .part files, and deletes unlisted local files
 * only if every download succeeded. Results go back to callers on the Main dispatcher.
 */
package com.draravik.signage

import android.net.nsd.NsdManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import unnamed.LayoutRepository
import unnamed.PlaylistStore
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.currentCoroutineContext
import com.google.gson.JsonObject
import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import kotlinx.coroutines.Job
import unnamed.ActivityTask
import unnamed.SmoothingFilter
import unnamed.ClockSample
import unnamed.RtcClockSample
import unnamed.LeaderCandidate
import unnamed.PeerMeshCallback
import unnamed.PeerRecord

// Fleet networking & sync
class SyncManager(
    private val activity: MainActivity,
    private val localFolder: File,
    val clientIdSource: ActivityTask
) {
    /**
     * Shared constants; serviceType is the type handed to discoverServices, both at the first
     * start and at each periodic restart.
     */
    private companion object {
        const val TAG = "SyncManager"
        const val serviceType = "_http._tcp."
        /**
         * Interval between the stop-and-restart cycles of service discovery in
         * runServiceDiscovery.
         */
        const val serviceRefreshMs = 45_000L
        // UDP port of the clock panel's DRARAVIK_RTC broadcasts.
        const val CLOCK_PORT = 8992
    }

    /**
     * The two values a peer beacon carries; runPeerMesh writes them as the third and fourth
     * colon-separated fields of the SVPEER message.
     */
    data class PeerStatus(
        val leaderContactAgoMs: Long,
        val epoch: Long,
    )

    // Entry of the leader's /api/files manifest.
    data class RemoteFileMeta(
        val name: String,
        val size: Long,
        val modified: Long,
    )

    /**
     * Gson maps the /api/layouts body onto this class; runConfigPull reads only layouts and
     * activeId.
     */
    private data class LeaderLayoutsResponse(
        val layouts: List<LayoutTemplate>,
        val activeId: String?,
        val screenWidthPx: Int?,
        val screenHeightPx: Int?,
    )

    /**
     * Looked up at construction, so the activity must already be able to hand out system services.
     */
    private val nsdManager = activity.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Created once on first use; if the Wi-Fi lookup or lock creation throws it stays null, and
     * every acquire or release below is skipped by the safe call.
     */
    private val multicastLock: WifiManager.MulticastLock? by lazy {
        try {
            val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.createMulticastLock("signage_nsd")
        } catch (e: Exception) {
            null
        }
    }
    /**
     * Kept so stopServices can unregister the same listener object that was registered.
     */
    private var registrationListener: NsdManager.RegistrationListener? = null
    /**
     * Kept so stopServices and the periodic restart can stop the same discovery listener.
     */
    var discoveryListener: NsdManager.DiscoveryListener? = null
    @JvmField val resolvedPeers = mutableMapOf<String, Pair<String, String>>()
    /**
     * A plain Job, not a SupervisorJob: a child that fails with an uncaught exception cancels the
     * scope and all its other children.
     */
    @JvmField val coroutineScope = CoroutineScope(Dispatchers.IO + Job())
    val resyncPort = 8989
    /**
     * With resyncPort this forms the payload "SIGNAGE_RESYNC:<httpPort>" that
     * runContentChangedBroadcast sends to port 8989.
     */
    val resyncTag = "SIGNAGE_RESYNC"
    // The follower's resync listener socket, closed by stopServices so its blocked receive ends.
    var resyncSocket: DatagramSocket? = null

    // ---------------- Fleet config pull ----------------
    /** Tries each host in turn over HTTPS; reports (false, false) once every host has failed. */
    fun pullConfigFrom(
        index: Int,
        layoutRepository: LayoutRepository,
        playlistStore: PlaylistStore,
        onDone: (Boolean, Boolean) -> Unit,
        hosts: List<String>
    ) {
        // Covers both an empty host list and the end of the chain after every host has failed.
        if (index >= hosts.size) {
            onDone(false, false)
            return
        }
        // Each host string becomes the base URL, and runConfigPull appends the /api paths to it.
        val url = "https://" + hosts[index]
        // A failed host recurses into the next index, and a success ends the chain with its
        // changed flag. Example: hosts [a, b]; a fails, so index 1 tries b; b fails, index 2
        // reaches the check above and reports (false, false).
        val onResult: (Boolean, Boolean) -> Unit = { pulled, changed ->
            if (pulled) onDone(true, changed) else pullConfigFrom(index + 1, layoutRepository, playlistStore, onDone, hosts)
        }
        // runConfigPull launches on its own scope, so this coroutine finishes at once; the result
        // arrives later on Main.
        coroutineScope.launch {
            runConfigPull(url, layoutRepository, playlistStore, onResult)
        }
    }

    /** Name -> size of the Leader's last manifest; a Follower plays only files that match it. */
    @Volatile var lastManifest: Map<String, Long>? = null

    // ---------------- Clock sync ----------------
    // Each display keeps the average of its last few (offset, time) samples.
    val pingPort = 8990
    val pingMessage = "SVPING"
    val pongMessage = "SVPONG"
    /**
     * Outlier threshold set to 3; stopResync resets the filter.
     */
    val offsetFilter = SmoothingFilter().apply { outlierThreshold = 3 }

    private val samples = ArrayDeque<ClockSample>()
    private val maxSamples = 12

    /** Record one measured offset (ms) and return the current smoothed average. */
    @Synchronized
    fun recordClockSample(offsetMs: Double, rttMs: Long): Double {
        // rttMs is stored with the sample but plays no part in the average.
        samples.addLast(ClockSample(offsetMs, rttMs))
        // Evicts the oldest samples until at most 12 remain, so a 13th sample pushes out the
        // first.
        while (samples.size > maxSamples) samples.removeFirst()
        var sum = 0.0
        for (s in samples) sum += s.offsetMs
        // A plain mean over the window. The window is never empty here because a sample was just
        // added, so there is no division by zero. Example: offsets 10, 20 and 30 give 20.0.
        return sum / samples.size
    }

    // ---------------- Fleet mesh leader presence ----------------
    // Peers beacon over UDP; a peer not heard from within peerTimeoutMs counts as gone.
    val meshPort = 8991
    private val meshListenPort = 8991
    val peerMessage = "SVPEER"
    /**
     * selectLeader ignores entries whose lastSeen is older than this; they stay in peerRegistry
     * until stopPeerMesh clears it.
     */
    private val peerTimeoutMs = 10_000L

    // ip -> last beacon received from that peer.
    val peerRegistry = java.util.concurrent.ConcurrentHashMap<String, PeerRecord>()

    // ---------------- Server discovery ----------------
    private var discoveryJob: Job? = null
    private var pollJob: Job? = null
    @Volatile @JvmField var status: String? = null

    /**
     * Cancelled and cleared by stopResync.
     */
    @JvmField var pullJob: Job? = null

    /**
     * Cancels any earlier broadcaster first so only one loop runs; the new loop sends a
     * content-changed notice for port 8080 every 30 s.
     */
    fun startPeriodicBroadcasting() {
        broadcastJob?.cancel()
        broadcastJob = null
        broadcastJob = coroutineScope.launch {
            runPeriodicBroadcasting(8080, 30_000L)
        }
    }

    // ------------------------------------ Public API ------------------------------------

    fun registerLeaderService() {
        // Tears down any previous role first, including discovery, pulls, the mesh and the clock
        // sockets, before advertising as Leader.
        stopServices()
        try {
            // Acquired only when not yet held, so repeated calls don't stack acquisitions;
            // stopServices releases it.
            multicastLock?.takeIf { !it.isHeld }?.acquire()
        } catch (e: Exception) {}

        // beginServiceDiscovery skips any found service with exactly this name.
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = "SignageLeader_${android.os.Build.MODEL}"
            serviceType = "_http._tcp."
            port = 8080
            // Published so discovering devices can tell which client's Leader this is.
            setAttribute("clientId", clientIdSource.invoke() as String)
        }
        // Every callback is empty, so registration results are not acted on; the object is kept
        // only so it can be unregistered later.
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo?) {}
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}
        }
        registrationListener = listener
        try {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Closes the previous socket after cancelling its job, so the new server starts on a fresh
     * socket.
     */
    fun startClockSyncServer(callback: PeerMeshCallback) {
        clockSyncJob?.cancel(); clockSyncJob = null
        try { clockSocket?.close() } catch (_: Exception) {}
        clockSocket = null
        clockSyncJob = coroutineScope.launch {
            // The callback result is cast to Long on each call.
            runClockSyncServer(this@SyncManager) { callback() as Long }
        }
    }

    fun beginServiceDiscovery() {
        try {
            // Acquired only when not yet held, matching the release in stopServices.
            multicastLock?.takeIf { !it.isHeld }?.acquire()
        } catch (e: Exception) {}

        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String?) {}
            override fun onDiscoveryStopped(serviceType: String?) {}
            override fun onServiceLost(serviceInfo: NsdServiceInfo?) {}
            override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
                if (serviceInfo == null) return
                // Skips services whose name equals this device's own Leader registration name.
                if (serviceInfo.serviceName == "SignageLeader_${android.os.Build.MODEL}") return
                // The resolve fills in the host and the clientId attribute for the peer list.
                resolveWithRetry(serviceInfo)
            }
        }
        discoveryListener = listener

        try {
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Replaces any earlier refresh loop job.
        discoveryJob?.cancel()
        discoveryJob = coroutineScope.launch {
            runServiceDiscovery()
        }
    }

    fun broadcastContentChanged(httpPort: Int) {
        coroutineScope.launch {
            runContentChangedBroadcast(httpPort)
        }
    }

    /** Dotted IPv4 as a comparable number; the lowest one wins leader elections. */
    fun ipToLong(ip: String): Long = try {
        ip.split(".").fold(0L) { acc, part -> (acc shl 8) or (part.toLong() and 0xFFL) }
    } catch (_: Exception) {
        Long.MAX_VALUE // malformed IP never wins an election
    }

    /**
     * stopPeerMesh cancels the old mesh job and empties peerRegistry before the new one starts
     * beaconing every 3 s.
     */
    fun startPeerMesh(deviceId: String, callback: PeerMeshCallback) {
        stopPeerMesh()
        meshJob = coroutineScope.launch {
            // The callback result is cast to PeerStatus on each beacon tick.
            runPeerMesh({ callback() as PeerStatus }, deviceId, 3000L)
        }
    }

    /**
     * offline is a client id to leave out; returns null when neither tier yields a candidate.
     */
    fun selectLeader(offline: String?, myIpRaw: String): LeaderCandidate? {
        val now = System.currentTimeMillis()
        // Live peers only, without the excluded client id.
        val fresh = peerRegistry.entries.filter { (_, rec) ->
            (now - rec.lastSeen) <= peerTimeoutMs && rec.clientId != offline
        }
        // Tier 1: peers that reported a boot value; lowest IP wins.
        fresh.filter { it.value.boot != Long.MAX_VALUE }
            .minByOrNull { ipToLong(it.key) }
            ?.let { return LeaderCandidate(it.key, it.value.clientId, it.value.boot, it.value.version) }
        // Tier 2: any live peer, but only if its IP is below ours.
        val lowest = fresh.minByOrNull { ipToLong(it.key) }
        if (lowest != null && ipToLong(lowest.key) < ipToLong(myIpRaw)) {
            return LeaderCandidate(lowest.key, lowest.value.clientId, lowest.value.boot, lowest.value.version)
        }
        return null
    }

    /** Resumable download through a .part file, size-verified before it replaces the target; up to 5 attempts. */
    suspend fun downloadFileResumable(baseUrl: String, file: RemoteFileMeta, localFile: File): Boolean {
        // The partial data sits next to the target, so a later attempt, or a later call, resumes
        // from its length.
        val partFile = File(localFile.parentFile, localFile.name + ".part")
        val maxAttempts = 5
        for (attempt in 1..maxAttempts) {
            // Checked before each attempt, so a cancelled pull starts no further request.
            if (currentCoroutineContext()[Job]?.isActive == false) return false
            try {
                // Recomputed on each attempt from the .part length, so bytes written by a failed
                // attempt are kept.
                var offset = if (partFile.exists()) partFile.length() else 0L
                // A .part longer than the expected size cannot be a prefix of the file.
                if (offset > file.size) { partFile.delete(); offset = 0L } // corrupt/stale -> restart

                // The name is URI-encoded so that spaces or slashes stay within one path segment.
                val url = URL(unnamed.Endpoints.resolve("$baseUrl/media/${android.net.Uri.encode(file.name)}"))
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout = 30000 // read timeout, not total
                }
                // Sent only when resuming. Example: offset 1048576 sends "bytes=1048576-".
                if (offset > 0L) conn.setRequestProperty("Range", "bytes=$offset-")
                val code = conn.responseCode
                // 206 means the server honoured the range; 200 means the whole body follows.
                val resumed = code == HttpURLConnection.HTTP_PARTIAL
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw Exception("Server returned $code")
                }
                // A 200 answer to a ranged request carries the whole file, so writing it at the
                // offset would misplace the bytes.
                if (offset > 0L && !resumed) { // server ignored the range -> restart from zero
                    partFile.delete(); offset = 0L
                }

                // Stream straight to disk.
                java.io.RandomAccessFile(partFile, "rw").use { raf ->
                    raf.seek(offset)
                    // The RandomAccessFile keeps any bytes past the offset, but this loop
                    // overwrites them from the offset onward.
                    conn.inputStream.use { input ->
                        val buf = ByteArray(256 * 1024)
                        // Counts from the offset, so it can be compared against the full file
                        // size.
                        var total = offset
                        while (true) {
                            val n = input.read(buf)
                            if (n == -1) break
                            // Checked for each chunk, so cancellation takes effect within one 256
                            // KiB buffer; the exception type makes the catch below rethrow instead
                            // of retry.
                            if (currentCoroutineContext()[Job]?.isActive == false) throw CancellationException()
                            raf.write(buf, 0, n)
                            total += n
                        }
                        // A short body leaves the .part in place. Example: 700 of 1000 bytes
                        // received, so the next attempt sends "bytes=700-".
                        if (total != file.size) throw Exception("Incomplete transfer: got $total of ${file.size} bytes")
                    }
                }

                // Rechecks the on-disk length after the file has been closed.
                if (partFile.length() != file.size) throw Exception("Size mismatch after download")
                // The old target is removed before the rename, so the rename does not meet an
                // existing destination.
                if (localFile.exists()) localFile.delete()
                if (!partFile.renameTo(localFile)) { // verified complete -> promote
                    partFile.copyTo(localFile, overwrite = true) // copy is the fallback when rename fails
                    if (localFile.length() != file.size) throw Exception("Copy fallback produced wrong size")
                    partFile.delete()
                }
                // The .part no longer exists after a successful rename or copy, so the next
                // download starts clean.
                return true
            } catch (ce: CancellationException) { throw ce } // propagate cancellation
            catch (e: Exception) {
                // Failures only log and the loop retries; five failed attempts wait four times 2
                // s, 8 s in all, before returning false.
                android.util.Log.e("SyncManager", "Download attempt $attempt for ${file.name} failed: ${e.message}")
            }
            // No wait after the last attempt.
            if (attempt < maxAttempts) delay(2_000)
        }
        return false
    }

    fun stopServices() {
        // Jobs go first. Each NSD call below has its own try, because unregistering or stopping a
        // listener that isn't active throws, and one failure must not skip the rest.
        discoveryJob?.cancel(); pollJob?.cancel(); discoveryJob = null
        try {
            registrationListener?.let { nsdManager.unregisterService(it) }
        } catch (e: Exception) {}
        try {
            discoveryListener?.let { nsdManager.stopServiceDiscovery(it) }
        } catch (e: Exception) {}
        // Nulled so a second stopServices call does not unregister or stop them again.
        registrationListener = null
        discoveryListener = null
        try {
            // Released only when held, matching the conditional acquires.
            multicastLock?.takeIf { it.isHeld }?.release()
        } catch (e: Exception) {}
        // Clear every role-specific resource.
        stopPongServer()
        broadcastJob?.cancel(); broadcastJob = null
        stopResync()
        clockSyncJob?.cancel(); clockSyncJob = null
        try { clockSocket?.close() } catch (_: Exception) {}
        clockSocket = null
        try { resyncSocket?.close() } catch (_: Exception) {}
        resyncSocket = null
        // Also empties peerRegistry, so selectLeader sees no peers until new beacons arrive.
        stopPeerMesh()
    }

    // ---------------- Internals ----------------

    fun fetchManifest(baseUrl: String): List<RemoteFileMeta>? {
        // Up to 3 attempts; each failure is recorded in status.
        for (attempt in 0 until 3) {
            // The three attempts run back to back with no delay; each is bounded by 8 s connect
            // and 8 s read timeouts.
            try {
                val url = URL(unnamed.Endpoints.resolve("$baseUrl/api/files"))
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                val code = conn.responseCode // forces the response
                if (code == HttpURLConnection.HTTP_OK) {
                    // An anonymous TypeToken keeps the List<RemoteFileMeta> element type for Gson.
                    val listType = object : TypeToken<List<RemoteFileMeta>>() {}.type
                    val body = conn.inputStream.bufferedReader().readText()
                    // A JSON null body becomes an empty list, so a null return from this method
                    // only ever means all three attempts failed.
                    return jsonParser.fromJson<List<RemoteFileMeta>>(body, listType) ?: emptyList()
                }
                // A non-200 answer counts as a failed attempt and is retried.
                status = "Leader responded with HTTP $code"
                android.util.Log.w("SyncManager", "Manifest fetch got HTTP $code from $baseUrl")
            } catch (e: Exception) {
                status = "${e.javaClass.simpleName}: ${e.message}"
                android.util.Log.w("SyncManager", "Manifest fetch attempt ${attempt + 1}/3 to $baseUrl failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        // status now holds the text of the last failure.
        return null
    }

    /**
     * Returns null when no DHCP info is available or a lookup throws; callers then fall back to
     * 255.255.255.255.
     */
    fun getBroadcastAddress(): InetAddress? {
        // The setting signage.broadcastAddress (e.g. 127.255.255.255) keeps broadcasts on this machine.
        System.getProperty("signage.broadcastAddress")?.let { return InetAddress.getByName(it) }
        return try {
            val wifi = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val dhcp: DhcpInfo? = wifi?.dhcpInfo
            if (dhcp != null) {
                val broadcast = (dhcp.ipAddress and dhcp.netmask) or dhcp.netmask.inv()
                val quads = ByteArray(4)
                // Bytes are taken lowest first, so the int's low byte becomes the first octet.
                for (k in 0..3) quads[k] = ((broadcast shr (k * 8)) and 0xFF).toByte()
                InetAddress.getByAddress(quads)
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Cancels the current pull and resets the clock-offset filter.
     */
    fun stopResync() { pullJob?.cancel(); pullJob = null; offsetFilter.reset(); resyncPending = false }

    /**
     * Cancels first, then closes the socket, so a receive blocked on it ends with an exception.
     */
    fun stopPongServer() {
        pongJob?.cancel(); pongJob = null
        try { pongSocket?.close() } catch (_: Exception) {}
        pongSocket = null
    }

    /**
     * Emptying the registry means stale peers cannot win the next selectLeader call.
     */
    fun stopPeerMesh() {
        meshJob?.cancel(); meshJob = null
        peerRegistry.clear()
    }

    private var pingJob: Job? = null
    private var pingSocket: java.net.DatagramSocket? = null

    private var pongJob: Job? = null
    private var pongSocket: DatagramSocket? = null

    private var meshJob: Job? = null

    /**
     * Returns null for any non-200 status or exception, so callers can't tell an unreachable host
     * from an error response.
     */
    fun fetchText(baseUrl: String, path: String): String? = try {
        val conn = (URL(unnamed.Endpoints.resolve("$baseUrl$path")).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
        }
        // The whole body is read into memory as one string.
        if (conn.responseCode == HttpURLConnection.HTTP_OK) conn.inputStream.bufferedReader().readText() else null
    } catch (e: Exception) {
        null
    }

    private var broadcastJob: Job? = null

    private var clockSyncJob: Job? = null
    var clockSocket: DatagramSocket? = null

    /**
     * Cleared by stopResync.
     */
    private var resyncPending = false

    /**
     * Returns at once; the loop runs in its own coroutine launched on coroutineScope and restarts
     * discovery with whatever discoveryListener holds at that moment.
     */
    private fun runServiceDiscovery() {
        // Restarts service discovery every serviceRefreshMs.
        coroutineScope.launch {
            while (true) {
                delay(serviceRefreshMs)

                try {
                    discoveryListener?.let {
                        // Stopped first because NsdManager rejects a discovery listener that is
                        // already in use.
                        nsdManager.stopServiceDiscovery(it)
                    }
                } catch (_: Exception) {
                }

                try {
                    nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * UDP gives no delivery guarantee, so the notice goes out three times, 200 ms apart. Example
     * payload for port 8080: "SIGNAGE_RESYNC:8080".
     */
    private fun runContentChangedBroadcast(httpPort: Int) = coroutineScope.launch(Dispatchers.IO) {
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket().apply { broadcast = true }
            val payload = "$resyncTag:$httpPort".toByteArray()
            // The subnet broadcast address when known, otherwise the limited broadcast address.
            val broadcast = getBroadcastAddress() ?: InetAddress.getByName("255.255.255.255")
            val packet = DatagramPacket(payload, payload.size, broadcast, resyncPort)
            repeat(3) {
                socket.send(packet)
                delay(200L)
            }
            Log.d(TAG, "Broadcast content-changed notice to $broadcast")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to broadcast content-changed notice: ${e.message}")
        } finally {
            // The socket is closed whether sending succeeded or threw.
            try {
                socket?.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * A pulled config change not yet shown: a resync that comes in quick succession cancels the
     * media pull whose completion would have refreshed it, so the next completion does.
     */
    @Volatile var configChangePending = false

    /** Pulls the Leader's layouts and playlists into the activity's stores; reports (pulled, changed) on Main. */
    fun pullConfigFromLeader(ip: String, onResult: (Boolean, Boolean) -> Any?) =
        runConfigPull("http://$ip:8080", activity.layoutManager, activity.playlistManager) { ok, changed ->
            if (changed) configChangePending = true
            // Passes the sticky flag, not this pull's changed value. Example: a first pull with
            // changed true and a second with changed false both report true while
            // configChangePending stays set.
            onResult(ok, configChangePending)
        }

    /** Pulls media from the Leader on coroutineScope; the returned job is the current pull. */
    fun pullFromLeader(cleanIp: String, port: Int, onError: () -> Any?, onResult: (Boolean) -> Any?): Job =
        coroutineScope.launch { this.pullFromLeader(cleanIp, port, { onError() }, { onResult(it) }) }

    /** Pulls media from the first reachable WAN peer on coroutineScope; returns the job. */
    fun launchPullFromPeerWan(candidates: List<*>, localFolder: File, onResult: (Boolean) -> Any?, onError: () -> Any?): Job =
        coroutineScope.launch { pullFromPeerWan(candidates.map { it.toString() }, localFolder, { onResult(it) }, { onError() }) }

    /** Resolves a found service; PeerResolveListener records the peer and retries a failed resolve. */
    fun resolveWithRetry(service: NsdServiceInfo) {
        try {
            // The resolve starts at attempt 0; PeerResolveListener receives this manager and the
            // service so it can retry.
            nsdManager.resolveService(service, PeerResolveListener(0, this, service))
        } catch (_: Exception) { }
    }

    /** A resolved service (PeerResolveListener): a Leader of this client, or of none, is offered to the activity. */
    fun offerResolvedLeader(serviceInfo: NsdServiceInfo) {
        // Services resolving to the loopback address are ignored.
        if (serviceInfo.host?.hostAddress == InetAddress.getLoopbackAddress().hostAddress) return
        if (serviceInfo.serviceName.startsWith("SignageLeader_")) {
            val ip = serviceInfo.host?.hostAddress
            if (ip != null) {
                val targetPort = serviceInfo.port
                // Uses the port from the resolved record instead of assuming 8080.
                val hostUrl = "http://$ip:$targetPort"

                // attributes holds the raw TXT-record byte arrays, keyed by name.
                val idBytes = serviceInfo.attributes["clientId"]
                // A missing clientId attribute becomes an empty id. As in the peer list (ActivityTask
                // 23), a Leader of no client or of this device's client is offered.
                val fetchedId = idBytes?.toString(Charsets.UTF_8) ?: ""

                if (fetchedId.isBlank() || fetchedId == clientIdSource.invoke()) { activity.evaluateLeaderInsert(hostUrl, fetchedId) }
            }
        }
    }

    /**
     * retryResolve waits 1.5 s, then resolves again with attempt + 1.
     */
    fun retryResolveLater(service: NsdServiceInfo, attempt: Int): Job = coroutineScope.launch { retryResolve(service, attempt) }

    fun pingLeaderReachable(
        cleanIp: String,
        port: Int,
        onResult: (Boolean) -> Unit,
    ) {
        // Short 2.5 s timeouts; any exception or non-200 status reports false, always on Main.
        coroutineScope.launch(Dispatchers.IO) {
            var reachable = false
            try {
                val url = URL("http://$cleanIp:$port/api/files")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 2500
                    readTimeout = 2500
                }
                val code = conn.responseCode
                // The connection is dropped right after the status line; the body is never read.
                conn.disconnect()
                if (code == 200) {
                    reachable = true
                }
            } catch (_: Exception) {
            }
            withContext(Dispatchers.Main) {
                onResult(reachable)
            }
        }
    }

    /**
     * One Gson instance serves the manifest, config and RTC parsing.
     */
    private val jsonParser = Gson()

    /**
     * Canonical paths resolve ".." and symlinks. Example: "../x" lands outside the base and gives
     * false; "" or "." resolve to the base itself and also give false.
     */
    private fun isInsideFolder(folder: File, name: String): Boolean {
        val base = folder.canonicalFile
        val target = File(base, name).canonicalFile
        // Path.startsWith compares whole name components, so a sibling folder "media2" is not
        // counted inside "media".
        return target != base && target.toPath().startsWith(base.toPath())
    }

    private fun runConfigPull(
        baseUrl: String,
        layoutManager: LayoutRepository,
        playlistManager: PlaylistStore,
        onResult: (success: Boolean, changed: Boolean) -> Unit
    ) {
        // A fresh SupervisorJob scope for each call, separate from coroutineScope, so stopServices
        // does not cancel a config pull already running.
        val scope = CoroutineScope(Dispatchers.IO + kotlinx.coroutines.SupervisorJob())
        scope.launch {
            var success = false
            var changed = false

            try {
                // The two fetches run one after the other, and both must return a body.
                val layoutsJson = fetchText(baseUrl, "/api/layouts")
                val playlistsJson = fetchText(baseUrl, "/api/playlists")

                // Only the first 500 characters are logged.
                Log.d(TAG, "pullConfigFromLeader: /api/layouts -> ${layoutsJson?.take(500)}")
                Log.d(TAG, "pullConfigFromLeader: /api/playlists -> ${playlistsJson?.take(500)}")

                // If either endpoint fails, success stays false and onResult reports the failure.
                if (layoutsJson == null || playlistsJson == null) {
                    Log.w(TAG, "Config pull: one or both endpoints returned null (HTTP failure or unreachable)")
                } else {
                    // Gson's reflection can leave fields absent from the JSON as null even though
                    // they are declared non-null.
                    val layoutsResp = jsonParser.fromJson(layoutsJson, LeaderLayoutsResponse::class.java)
                    if (layoutsResp == null || layoutsResp.layouts.isEmpty()) {
                        Log.w(TAG, "Config pull: /api/layouts parsed to null/empty -- check field names match LeaderLayoutsResponse (layouts, activeId, screenWidthPx, screenHeightPx)")
                    }
                    val playlistsType = object : TypeToken<List<Playlist>>() {}.type
                    // A literal JSON null becomes an empty playlist list.
                    val incomingPlaylists: List<Playlist> = jsonParser.fromJson(playlistsJson, playlistsType) ?: emptyList()

                    val layouts = layoutsResp?.layouts ?: emptyList()
                    val activeId = layoutsResp?.activeId

                    // Only replace local state when layouts, active layout or playlists differ
                    changed = layouts != layoutManager.getLayouts() ||
                              activeId != layoutManager.getActiveLayout()?.id ||
                              incomingPlaylists != playlistManager.loadPlaylists()

                    // The stores are written only on a difference, so an unchanged pull leaves
                    // them untouched; success is set either way.
                    if (changed) {
                        layoutManager.saveLayouts(activeId, layouts)
                        playlistManager.replacePlaylists(incomingPlaylists)
                    }
                    success = true
                }
            } catch (err: Exception) {
                Log.w(TAG, "Config pull failed: ${err.javaClass.simpleName}: ${err.message}", err)
            }

            // Runs even after an exception, then with success false and changed as it stood.
            withContext(Dispatchers.Main) {
                onResult(success, changed)
            }
        }
    }

    /**
     * An extension on the caller's scope, so the launched pull is that scope's child and is
     * cancelled with it.
     */
    private fun CoroutineScope.pullFromLeader(
        cleanIp: String, port: Int,
        onError: () -> Unit, onResult: (changed: Boolean) -> Unit,
    ) {
        launch {
            // null means all three manifest attempts failed; the cached media stay as they are.
            val manifest = fetchManifest("http://$cleanIp:$port")
            if (manifest == null) {

                Log.w(TAG, "Leader unreachable at $cleanIp:$port, using cached media")
                withContext(Dispatchers.Main) { onError() }
                return@launch
            }
            if (!isActive) return@launch
            // Recorded before any download, so lastManifest can list files that are still
            // downloading.
            lastManifest = manifest.associate { it.name to it.size }
            try {

                localFolder.mkdirs()

                val remoteNames     = manifest.associateBy { it.name }.keys
                // listFiles returns null for an unreadable folder, which is treated as empty.
                val localMediaFiles = localFolder.listFiles()?.filter {
                    // Unfinished ".part" downloads are never treated as stale.
                    it.isFile && !it.name.endsWith(".part")
                } ?: emptyList()

                // Example: the manifest lists a.mp4 at 100 bytes; a local a.mp4 of 80 bytes is
                // downloaded again, one of 100 bytes is skipped. Entries whose name escapes the
                // folder are dropped.
                val toDownload = manifest.filter { meta ->
                    if (!isInsideFolder(localFolder, meta.name)) {
                        Log.w(TAG, "Skipping manifest entry with invalid name ${meta.name}")
                        return@filter false
                    }
                    val local = File(localFolder, meta.name)
                    !local.exists() || local.length() != meta.size
                }
                // Local files the manifest does not name at all.
                val toDelete = localMediaFiles.filter { it.name !in remoteNames }

                // false tells the caller nothing changed.
                if (toDownload.isEmpty() && toDelete.isEmpty()) {

                    Log.d(TAG, "No new/changed media, playlist already up to date")
                    withContext(Dispatchers.Main) { onResult(false) }
                    return@launch
                }

                Log.d(TAG, "Pulling ${toDownload.size} file(s), removing ${toDelete.size} stale file(s)")

                var allOk = true
                toDownload.forEach { meta ->
                    if (!isActive) return@launch
                    // Files download one at a time; a failure clears allOk, but the remaining
                    // files are still tried.
                    val ok = downloadFileResumable("http://$cleanIp:$port", meta, File(localFolder, meta.name))
                    if (!ok) {
                        Log.e(TAG, "Giving up on ${meta.name} after retries")
                        allOk = false
                    }
                }

                // Stale files are only removed once every download succeeded
                if (allOk) toDelete.forEach { f ->
                    if (!f.delete()) Log.w(TAG, "Could not delete stale file ${f.name}")
                }

                // Reports true even when some downloads failed; in that case the stale files were
                // kept.
                withContext(Dispatchers.Main) { onResult(true) }

            } catch (e: CancellationException) {

                // A cancelled pull reports no result.
                Log.d(TAG, "Pull cancelled by new request")
            } catch (e: Exception) {
                Log.e(TAG, "Pull failed: ${e.message}", e)
                // Other errors also report true.
                withContext(Dispatchers.Main) { onResult(true) }
            }
        }
    }

    /**
     * Tries the candidates in order; the first whose manifest loads handles the whole pull, even
     * if some of its downloads fail.
     */
    private suspend fun pullFromPeerWan(
        candidates: List<String>,
        localFolder: File,
        onResult: (Boolean) -> Unit,
        onError: () -> Unit
    ) {
        for (candidate in candidates) {
            if (!currentCoroutineContext().isActive) return
            // WAN peers are reached over https, unlike the plain http used for a LAN Leader.
            val baseUrl = "https://$candidate"
            // A candidate whose manifest cannot be fetched is skipped.
            val remote = fetchManifest(baseUrl) ?: continue
            try {
                localFolder.mkdirs()

                val remoteByName = remote.associateBy { it.name }

                // Local files that the peer no longer lists.
                val staleLocal = localFolder.listFiles()
                    ?.filter { it.isFile && !it.name.endsWith(".part") }
                    ?.filter { it.name !in remoteByName }
                    .orEmpty()

                val toDownload = mutableListOf<RemoteFileMeta>()
                for (meta in remote) {
                    val f = File(localFolder, meta.name)
                    // Uses the File overload, which compares string paths with a trailing
                    // separator.
                    if (!isInsideFolder(localFolder, f)) {
                        Log.w("SyncManager", "WAN pull: skipping entry outside sync folder: ${meta.name}")
                        continue
                    }
                    if (!f.exists() || f.length() != meta.size) toDownload.add(meta)
                }

                // Nothing to add or remove: report false and stop.
                if (toDownload.isEmpty() && staleLocal.isEmpty()) {
                    withContext(Dispatchers.Main) { onResult(false) }
                    return
                }

                var anyFailed = false
                for (meta in toDownload) {
                    if (!currentCoroutineContext().isActive) return
                    val ok = downloadFileResumable(baseUrl, meta, File(localFolder, meta.name))
                    if (!ok) anyFailed = true
                }
                // Stale files are deleted only if every download succeeded.
                if (!anyFailed) {
                    staleLocal.forEach { it.delete() }
                }
                // Returns after the first candidate that got this far, so later candidates are not
                // tried.
                withContext(Dispatchers.Main) { onResult(true) }
                return
            } catch (e: CancellationException) {
                // Cancellation ends the search with no callback.
                return
            } catch (e: Exception) {
                // This candidate failed — try the next one.
                Log.w("SyncManager", "WAN pull from $candidate failed, trying next peer: ${e.message}")
            }
        }
        // Reached only when each candidate's manifest fetch failed or its pull threw.
        Log.w("SyncManager", "WAN pull: no reachable peer among $candidates")
        withContext(Dispatchers.Main) { onError() }
    }

    /**
     * Appending the separator stops "/data/media2" from matching "/data/media"; the folder itself
     * fails because its path lacks the trailing separator.
     */
    private fun isInsideFolder(folder: File, target: File): Boolean {
        val base = folder.canonicalFile
        val resolved = target.canonicalFile
        return resolved.path.startsWith(base.path + File.separator)
    }

    private suspend fun retryResolve(service: NsdServiceInfo, attempt: Int) {
        // A fixed 1.5 s wait before each retry.
        kotlinx.coroutines.delay(1_500)
        try {
            nsdManager.resolveService(service, PeerResolveListener(attempt + 1, this, service))
        } catch (_: Exception) { }
    }

    private fun applyClockOffset(onOffset: (Long, Long?) -> Unit, smoothed: Double, remoteEpoch: Long?) {
        // toLong truncates toward zero, so 12.9 becomes 12 and -12.9 becomes -12.
        onOffset(smoothed.toLong(), remoteEpoch)
    }

    // ── Peer mesh ─────────────────────────────────────────────────────────────────
    // Broadcasts this device's status every intervalMs while a receive job listens
    // for the beacons of other devices on the same port.

    suspend fun CoroutineScope.runPeerMesh(statusProvider: () -> PeerStatus, deviceId: String, intervalMs: Long) {
        var socket: java.net.DatagramSocket? = null
        try {
            // Created unbound so reuseAddress can be set before bind, which lets another socket
            // share the port.
            socket = java.net.DatagramSocket(null).apply {
                reuseAddress = true
                broadcast    = true
                bind(java.net.InetSocketAddress(meshPort))
            }
            // The receiving job shares this socket through a Ref holder and runs as a child of the
            // same scope.
            val receiveJob = launch { receivePeerMessages(this@SyncManager, kotlin.jvm.internal.Ref.ObjectRef<DatagramSocket>().apply { element = socket }, deviceId) }
            while (isActive) {
                try {
                    val status = statusProvider()
                    // Example: deviceId "d1", contact 1500 ms ago, epoch 7 gives
                    // "SVPEER:d1:1500:7".
                    val msg  = "$peerMessage:$deviceId:${status.leaderContactAgoMs}:${status.epoch}"
                    val data = msg.toByteArray()
                    val broadcastAddr = getBroadcastAddress() ?: java.net.InetAddress.getByName("255.255.255.255")
                    socket.send(java.net.DatagramPacket(data, data.size, broadcastAddr, meshPort))
                } catch (e: Exception) {
                    Log.d("SyncManager", "Peer mesh beacon tick failed: ${e.message}")
                }
                delay(intervalMs)
            }
            // Reached only when the loop ends because this scope is no longer active.
            receiveJob.cancel()
        } catch (e: Exception) {
            Log.w("SyncManager", "Could not start peer mesh: ${e.message}")
        } finally {
            try {
                // The finally block closes the socket on exit, cancellation or failure.
                socket?.close()
            } catch (ignored: Exception) {
            }
        }
    }

    // ── Content-changed broadcast ─────────────────────────────────────────────────

    private suspend fun CoroutineScope.runPeriodicBroadcasting(httpPort: Int, intervalMs: Long) {
        // Each tick launches a separate broadcast coroutine, so one notice of three packets goes
        // out per interval.
        while (isActive) {
            broadcastContentChanged(httpPort)
            delay(intervalMs)
        }
    }

    // ── RTC broadcast ─────────────────────────────────────────────────────────────

    private suspend fun CoroutineScope.startRtcBroadcastListener(onSample: (RtcClockSample) -> Unit) {
        // If binding fails, the function logs and returns with no socket and no loop.
        val socket = try {
            java.net.DatagramSocket(null).apply {
                reuseAddress = true
                bind(java.net.InetSocketAddress(CLOCK_PORT))
            }
        } catch (e: Exception) {
            Log.e("SyncManager", "Could not start RTC broadcast listener: ${e.message}")
            return
        }
        // Kept in pingSocket, so stopping code can close it and end a blocked receive.
        pingSocket = socket
        // Datagrams longer than 256 bytes are cut off, and the shortened text then usually fails
        // to parse and lands in the catch.
        val buf = ByteArray(256)

        while (isActive) {
            try {
                val pkt = java.net.DatagramPacket(buf, buf.size)
                socket.receive(pkt)
                // The packet bytes are decoded with the platform default charset.
                val text = String(pkt.data, 0, pkt.length)
                val parsed = jsonParser.fromJson(text, JsonObject::class.java)
                // Only JSON objects of this type become samples; other packets are dropped without
                // a log line.
                if (parsed?.get("type")?.asString == "DRARAVIK_RTC") {
                    val sample = RtcClockSample(
                        epoch    = parsed.get("epochMillis").asLong,
                        deviceId = parsed.get("deviceId").asString,
                        fromIp   = pkt.address?.hostAddress ?: ""
                    )
                    // Hands the sample to the callback on Main, and the next receive waits until
                    // that callback returns.
                    withContext(Dispatchers.Main) { onSample(sample) }
                }
            } catch (e: Exception) {
                // Errors after cancellation are expected and not worth logging
                if (isActive) Log.w("SyncManager", "RTC broadcast listener error: ${e.message}")
            }
        }
    }
}
