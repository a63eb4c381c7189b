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

class SyncManager {
    private companion object {
        const val TAG = "SyncManager"
        const val serviceType = "_http._tcp."
        const val serviceRefreshMs = 45_000L
    }

    data class PeerStatus(
        val leaderContactAgoMs: Long,
        val epoch: Long,
    )

    data class RemoteFileMeta(
        val name: String,
        val size: Long,
        val modified: Long,
    )

    private data class LeaderLayoutsResponse(
        val layouts: List<LayoutTemplate>,
        val activeId: String?,
        val screenWidthPx: Int?,
        val screenHeightPx: Int?,
    )

    private fun beginServiceDiscovery() {
        // Restarts service discovery every serviceRefreshMs.
        coroutineScope.launch {
            while (true) {
                // The first restart comes only after one full interval, and the loop runs until
                // coroutineScope is cancelled.
                delay(serviceRefreshMs)

                try {
                    discoveryListener?.let {
                        // Discovery is stopped before restarting because NsdManager rejects a
                        // listener that is already in use; a stop on a listener not yet registered
                        // throws and is ignored.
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

    private fun broadcastContentChanged(httpPort: Int) = coroutineScope.launch(Dispatchers.IO) {
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket().apply { broadcast = true }
            val payload = "$resyncTag:$httpPort".toByteArray()
            // Falls back to the limited broadcast address when no subnet broadcast address is
            // found.
            val broadcast = getBroadcastAddress() ?: InetAddress.getByName("255.255.255.255")
            val packet = DatagramPacket(payload, payload.size, broadcast, resyncPort)
            // UDP gives no delivery guarantee, so the notice is sent three times 200 ms apart,
            // about 600 ms in all.
            repeat(3) {
                socket.send(packet)
                delay(200L)
            }
            Log.d(TAG, "Broadcast content-changed notice to $broadcast")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to broadcast content-changed notice: ${e.message}")
        } finally {
            try {
                socket?.close()
            } catch (_: Exception) {
            }
        }
    }

    fun pingLeaderReachable(
        cleanIp: String,
        port: Int,
        onResult: (Boolean) -> Unit,
    ) {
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
                conn.disconnect()
                // Only 200 counts as reachable; redirects, errors and timeouts all report false.
                if (code == 200) {
                    reachable = true
                }
            } catch (_: Exception) {
            }
            // onResult always runs on the main thread, on failure too.
            withContext(Dispatchers.Main) {
                onResult(reachable)
            }
        }
    }

}
