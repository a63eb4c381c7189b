package com.draravik.signage

import android.util.Log
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SyncManager {
    // ── Peer mesh ─────────────────────────────────────────────────────────────────
    // Broadcasts this device's status every intervalMs while a receive job listens
    // for the beacons of other devices on the same port.

    suspend fun CoroutineScope.startPeerMesh(statusProvider: () -> PeerStatus, deviceId: String, intervalMs: Long) {
        var socket: java.net.DatagramSocket? = null
        try {
            // Created unbound so reuseAddress can be set before bind(); it has no effect once
            // bound. Reuse lets another socket share MESH_PORT.
            socket = java.net.DatagramSocket(null).apply {
                reuseAddress = true
                broadcast    = true
                bind(java.net.InetSocketAddress(MESH_PORT))
            }
            val receiveJob = launch { receivePeerBeacons(socket, deviceId) }
            while (isActive) {
                try {
                    val status = statusProvider()
                    val msg  = "$PEER_MESSAGE:$deviceId:${status.leaderContactAgoMs}:${status.epoch}"
                    val data = msg.toByteArray()
                    // Fall back to the limited broadcast address when no subnet broadcast address
                    // is found.
                    val broadcastAddr = getBroadcastAddress() ?: java.net.InetAddress.getByName("255.255.255.255")
                    socket.send(java.net.DatagramPacket(data, data.size, broadcastAddr, MESH_PORT))
                } catch (e: Exception) {
                    Log.d("SyncManager", "Peer mesh beacon tick failed: ${e.message}")
                }
                delay(intervalMs)
            }
            receiveJob.cancel()
        } catch (e: Exception) {
            Log.w("SyncManager", "Could not start peer mesh: ${e.message}")
        } finally {
            // Closing in finally frees the port even when the loop ends by cancellation.
            try {
                socket?.close()
            } catch (ignored: Exception) {
            }
        }
    }

    // ── Content-changed broadcast ─────────────────────────────────────────────────

    private suspend fun CoroutineScope.startPeriodicBroadcasting(httpPort: Int, intervalMs: Long) {
        while (isActive) {
            broadcastContentChanged(httpPort)
            delay(intervalMs)
        }
    }

    // ── RTC broadcast ─────────────────────────────────────────────────────────────

    private suspend fun CoroutineScope.startRtcBroadcastListener(onSample: (ClockSample) -> Unit) {
        val socket = try {
            java.net.DatagramSocket(null).apply {
                reuseAddress = true
                bind(java.net.InetSocketAddress(CLOCK_PORT))
            }
        } catch (e: Exception) {
            Log.e("SyncManager", "Could not start RTC broadcast listener: ${e.message}")
            return
        }
        pingSocket = socket
        // Datagrams longer than 256 bytes are cut off, so their JSON fails to parse and the error
        // is logged.
        val buf = ByteArray(256)

        // receive() blocks and ignores coroutine cancellation, so isActive is seen only after a
        // packet arrives or the socket fails.
        while (isActive) {
            try {
                val pkt = java.net.DatagramPacket(buf, buf.size)
                socket.receive(pkt)
                // Use pkt.length, not buf.size: buf is reused, and bytes past the current packet
                // belong to an earlier one.
                val text = String(pkt.data, 0, pkt.length)
                val parsed = jsonParser.fromJson(text, JsonObject::class.java)
                // Other message types are skipped. A missing epochMillis or deviceId throws, which
                // the catch below logs.
                if (parsed?.get("type")?.asString == "DRARAVIK_RTC") {
                    val sample = ClockSample(
                        epoch    = parsed.get("epochMillis").asLong,
                        deviceId = parsed.get("deviceId").asString,
                        fromIp   = pkt.address?.hostAddress ?: ""
                    )
                    // onSample runs on the main thread. This loop waits for it before receiving
                    // again.
                    withContext(Dispatchers.Main) { onSample(sample) }
                }
            } catch (e: Exception) {
                // Errors after cancellation are expected and not worth logging
                if (isActive) Log.w("SyncManager", "RTC broadcast listener error: ${e.message}")
            }
        }
    }
}
