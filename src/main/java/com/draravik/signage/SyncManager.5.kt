package com.draravik.signage

import android.content.Context
import android.net.DhcpInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import unnamed.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.ActivityTask
import unnamed.Backoff
import unnamed.ClockSample
import unnamed.ConfigReceiver
import unnamed.ConfigTarget
import unnamed.LeaderCandidate
import unnamed.PeerMeshCallback
import unnamed.PeerRecord

// Fleet networking & sync
class SyncManager(
    private val activity: MainActivity,
    private val localFolder: File,
    private val clientIdSource: ActivityTask
) {

    private val nsdManager = activity.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Null when the Wi-Fi service cannot be obtained; every use goes through ?. so the lock
     * becomes a no-op then.
     */
    private val multicastLock: WifiManager.MulticastLock? by lazy {
        try {
            val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.createMulticastLock("signage_nsd")
        } catch (e: Exception) {
            null
        }
    }
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private val pendingMessages = mutableMapOf<String, Any>()
    private val coroutineScope = CoroutineScope(Dispatchers.IO + Job())
    private val jsonParser = Gson()
    private val resyncPort = 8989
    private val resyncTag = "SIGNAGE_RESYNC"

    // ---------------- Fleet config pull ----------------
    /** Tries each host in turn over HTTPS; reports (false, false) once every host has failed. */
    fun pullConfigFrom(
        index: Int,
        target: ConfigTarget,
        receiver: ConfigReceiver,
        onDone: (Boolean, Boolean) -> Unit,
        hosts: List<String>
    ) {
        // Ends the chain. An empty host list reports (false, false) at once on the caller's
        // thread, while later results arrive from an IO coroutine.
        if (index >= hosts.size) {
            onDone(false, false)
            return
        }
        val url = "https://" + hosts[index]
        // A failed pull moves on to the next host, so each host is tried at most once per call.
        val onResult: (Boolean, Boolean) -> Unit = { pulled, changed ->
            if (pulled) onDone(true, changed) else pullConfigFrom(index + 1, target, receiver, onDone, hosts)
        }
        coroutineScope.launch {
            runConfigPull(url, target, receiver, onResult)
        }
    }

    // ---------------- Clock sync ----------------
    // Each display keeps the average of its last few (offset, time) samples.
    private val pingPort = 8990
    private val pingMessage = "SVPING"
    private val pongMessage = "SVPONG"
    private val backoff = Backoff().apply { factor = 3 }

    private val samples = ArrayDeque<ClockSample>()
    private val maxSamples = 12

    /** Record one measured offset (ms) and return the current smoothed average. */
    @Synchronized
    fun recordClockSample(offsetMs: Double, epochMs: Long): Double {
        samples.addLast(ClockSample(offsetMs, epochMs))
        // Keeps at most 12 samples, oldest dropped first. The list is never empty at the division
        // because one sample was just added. Example: offsets 10, 20 and 30 average to 20.0.
        while (samples.size > maxSamples) samples.removeFirst()
        var sum = 0.0
        for (s in samples) sum += s.offsetMs
        return sum / samples.size
    }

    // ---------------- Fleet mesh leader presence ----------------
    // Peers beacon over UDP; a peer not heard from within peerTimeoutMs counts as gone.
    private val meshPort = 8991
    private val meshListenPort = 8991
    private val peerMessage = "SVPEER"
    private val peerTimeoutMs = 10_000L

    // ip -> last beacon received from that peer.
    private val peerRegistry = java.util.concurrent.ConcurrentHashMap<String, PeerRecord>()

    // ---------------- Server discovery ----------------
    private var discoveryJob: Job? = null
    private var pollJob: Job? = null
    @Volatile private var status: String? = null

    private var announceJob: Job? = null

    fun startPeriodicBroadcasting() {
        // Cancels the previous broadcaster so only one loop runs at a time.
        broadcastJob?.cancel()
        broadcastJob = null
        broadcastJob = coroutineScope.launch {
            runPeriodicBroadcasting(8080, 30_000L)
        }
    }

    // ------------------------------------ Public API ------------------------------------

    fun registerLeaderService() {
        // Clears any earlier registration, discovery and role jobs. This also releases the
        // multicast lock, which is taken again just below.
        stopServices()
        try {
            multicastLock?.takeIf { !it.isHeld }?.acquire()
        } catch (e: Exception) {}

        val serviceInfo = NsdServiceInfo().apply {
            serviceName = "SignageLeader_${android.os.Build.MODEL}"
            serviceType = "_http._tcp."
            port = 8080
            // Published so discovering devices can recognise and skip this device's own service by
            // id.
            setAttribute("clientId", clientIdSource.call() as String)
        }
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

    fun startClockSyncServer(callback: PeerMeshCallback) {
        clockSyncJob?.cancel(); clockSyncJob = null
        // Closing the socket also unblocks a receive that cancellation alone would not interrupt,
        // and frees the port for the new server.
        try { clockSocket?.close() } catch (_: Exception) {}
        clockSocket = null
        clockSyncJob = coroutineScope.launch {
            runClockSyncServer(callback)
        }
    }

    fun beginServiceDiscovery() {
        try {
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
                // Skips a service that carries this device's own leader name.
                if (serviceInfo.serviceName == "SignageLeader_${android.os.Build.MODEL}") return
                if (serviceInfo.host?.hostAddress == InetAddress.getLoopbackAddress().hostAddress) return

                if (serviceInfo.serviceName.startsWith("SignageLeader_")) {
                    val ip = serviceInfo.host?.hostAddress
                    if (ip != null) {
                        val targetPort = serviceInfo.port
                        val hostUrl = "http://$ip:$targetPort"

                        val idBytes = serviceInfo.attributes["clientId"]
                        // A missing clientId attribute becomes an empty id. That never equals our
                        // own id, so such a leader is still offered.
                        val fetchedId = idBytes?.toString(Charsets.UTF_8) ?: ""

                        if (fetchedId != clientIdSource.call()) { activity.evaluateLeaderInsert(hostUrl, fetchedId) }
                    }
                }
            }
        }
        discoveryListener = listener

        try {
            nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        discoveryJob?.cancel()
        discoveryJob = coroutineScope.launch {
            runServiceDiscovery()
        }
    }

    fun broadcastContentChanged(revision: Int) {
        coroutineScope.launch {
            runContentChangedBroadcast(revision)
        }
    }

    /** Dotted IPv4 as a comparable number; the lowest one wins leader elections. */
    fun ipToLong(ip: String): Long = try {
        ip.split(".").fold(0L) { acc, part -> (acc shl 8) or (part.toLong() and 0xFFL) }
    } catch (_: Exception) {
        Long.MAX_VALUE // malformed IP never wins an election
    }

    fun startPeerMesh(baseUrl: String, callback: PeerMeshCallback) {
        stopPeerMesh()
        meshJob = coroutineScope.launch {
            runPeerMesh(callback, baseUrl, 3000L)
        }
    }

    /**
     * offline is a client id to leave out, not an IP. Returns null when no peer should lead, which
     * includes the case where this device holds the lowest IP.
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
        // Strictly lower, so a peer with our own IP is never chosen in this tier.
        if (lowest != null && ipToLong(lowest.key) < ipToLong(myIpRaw)) {
            return LeaderCandidate(lowest.key, lowest.value.clientId, lowest.value.boot, lowest.value.version)
        }
        return null
    }

    /** Resumable download through a .part file, size-verified before it replaces the target; up to 5 attempts. */
    suspend fun downloadFileResumable(baseUrl: String, file: RemoteFileMeta, localFile: File): Boolean {
        val partFile = File(localFile.parentFile, localFile.name + ".part")
        val maxAttempts = 5
        for (attempt in 1..maxAttempts) {
            // Checked before each attempt so a cancelled download stops without opening another
            // connection.
            if (currentCoroutineContext()[Job]?.isActive == false) return false
            try {
                var offset = if (partFile.exists()) partFile.length() else 0L
                // A .part longer than the expected size cannot belong to this file, so it is
                // dropped and the download starts over.
                if (offset > file.size) { partFile.delete(); offset = 0L } // corrupt/stale -> restart

                val url = URL("$baseUrl/media/${file.name}")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout = 30000 // read timeout, not total
                }
                if (offset > 0L) conn.setRequestProperty("Range", "bytes=$offset-")
                val code = conn.responseCode
                val resumed = code == HttpURLConnection.HTTP_PARTIAL
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw Exception("Server returned $code")
                }
                // A 200 response to a range request carries the whole file from byte zero, so
                // appending it at the old offset would corrupt the .part file; the partial data is
                // discarded and writing restarts at zero.
                if (offset > 0L && !resumed) { // server ignored the range -> restart from zero
                    partFile.delete(); offset = 0L
                }

                // Stream straight to disk.
                java.io.RandomAccessFile(partFile, "rw").use { raf ->
                    raf.seek(offset)
                    conn.inputStream.use { input ->
                        val buf = ByteArray(256 * 1024)
                        var total = offset
                        while (true) {
                            val n = input.read(buf)
                            if (n == -1) break
                            // Thrown as CancellationException so the handler below rethrows it
                            // instead of counting it as a failed attempt and retrying.
                            if (currentCoroutineContext()[Job]?.isActive == false) throw CancellationException()
                            raf.write(buf, 0, n)
                            total += n
                        }
                        // total starts at the resume offset, so it is compared with the full file
                        // size, e.g. resuming at 400 000 and reading 600 000 more must reach 1 000
                        // 000.
                        if (total != file.size) throw Exception("Incomplete transfer: got $total of ${file.size} bytes")
                    }
                }

                if (partFile.length() != file.size) throw Exception("Size mismatch after download")
                // The old target is removed first because renameTo can fail when the destination
                // exists.
                if (localFile.exists()) localFile.delete()
                if (!partFile.renameTo(localFile)) { // verified complete -> promote
                    partFile.copyTo(localFile, overwrite = true) // copy is the fallback when rename fails
                    if (localFile.length() != file.size) throw Exception("Copy fallback produced wrong size")
                    partFile.delete()
                }
                return true
            } catch (ce: CancellationException) { throw ce } // propagate cancellation
            catch (e: Exception) {
                android.util.Log.e("SyncManager", "Download attempt $attempt for ${file.name} failed: ${e.message}")
            }
            // No pause after the last attempt; false is returned right away.
            if (attempt < maxAttempts) delay(2_000)
        }
        return false
    }

    fun stopServices() {
        discoveryJob?.cancel(); pollJob?.cancel(); discoveryJob = null
        try {
            registrationListener?.let { nsdManager.unregisterService(it) }
        } catch (e: Exception) {}
        try {
            discoveryListener?.let { nsdManager.stopServiceDiscovery(it) }
        } catch (e: Exception) {}
        registrationListener = null
        discoveryListener = null
        try {
            // Released only if held, so calling stopServices twice does not throw on an unheld
            // lock.
            multicastLock?.takeIf { it.isHeld }?.release()
        } catch (e: Exception) {}
        // Clear every role-specific resource.
        stopPongServer()
        broadcastJob?.cancel(); broadcastJob = null
        stopResync()
        clockSyncJob?.cancel(); clockSyncJob = null
        try { clockSocket?.close() } catch (_: Exception) {}
        clockSocket = null
        stopPeerMesh()
    }

    // ---------------- Internals ----------------

    fun fetchManifest(baseUrl: String): List<RemoteFileMeta>? {
        // Up to 3 attempts; each failure is recorded in status.
        for (attempt in 0 until 3) {
            try {
                val url = URL("$baseUrl/api/files")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                // Reading responseCode sends the request and waits for the status line.
                val code = conn.responseCode // forces the response
                if (code == HttpURLConnection.HTTP_OK) {
                    val listType = object : TypeToken<List<RemoteFileMeta>>() {}.type
                    val body = conn.inputStream.bufferedReader().readText()
                    // A body that parses to null, such as "null", is treated as an empty manifest.
                    // The method returns null only after all three attempts fail, with no pause
                    // between them.
                    return jsonParser.fromJson<List<RemoteFileMeta>>(body, listType) ?: emptyList()
                }
                // status keeps only the most recent failure and is volatile so other threads see
                // it.
                status = "Leader responded with HTTP $code"
                android.util.Log.w("SyncManager", "Manifest fetch got HTTP $code from $baseUrl")
            } catch (e: Exception) {
                status = "${e.javaClass.simpleName}: ${e.message}"
                android.util.Log.w("SyncManager", "Manifest fetch attempt ${attempt + 1}/3 to $baseUrl failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        return null
    }

    fun getBroadcastAddress(): InetAddress? {
        return try {
            val wifi = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val dhcp: DhcpInfo? = wifi?.dhcpInfo
            if (dhcp != null) {
                val broadcast = (dhcp.ipAddress and dhcp.netmask) or dhcp.netmask.inv()
                val quads = ByteArray(4)
                for (k in 0..3) quads[k] = ((broadcast shr (k * 8)) and 0xFF).toByte()
                InetAddress.getByAddress(quads)
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Resets the backoff so the next resync starts from its first delay.
     */
    fun stopResync() { announceJob?.cancel(); announceJob = null; backoff.reset(); resyncPending = false }

    fun stopPongServer() {
        pongJob?.cancel(); pongJob = null
        try { pongSocket?.close() } catch (_: Exception) {}
        pongSocket = null
    }

    fun stopPeerMesh() {
        meshJob?.cancel(); meshJob = null
        // After this, selectLeader sees no peers until new beacons arrive.
        peerRegistry.clear()
    }

    private var pingJob: Job? = null
    private var pingSocket: java.net.DatagramSocket? = null

    private var pongJob: Job? = null
    private var pongSocket: DatagramSocket? = null

    private var meshJob: Job? = null

    fun fetchText(baseUrl: String, path: String): String? = try {
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
        }
        // Any status other than 200, and any exception, both yield null, so callers cannot tell
        // the two apart.
        if (conn.responseCode == HttpURLConnection.HTTP_OK) conn.inputStream.bufferedReader().readText() else null
    } catch (e: Exception) {
        null
    }

    private var broadcastJob: Job? = null

    private var clockSyncJob: Job? = null
    private var clockSocket: DatagramSocket? = null

    private var resyncPending = false

    // Entry of the leader's /api/files manifest.
    data class RemoteFileMeta(val name: String, val size: Long, val modified: Long)
}
