/*
 * Answers clock-sync pings on sync.pingPort until the scope is cancelled, replying to each
 * sender's address and port. If binding fails, it logs and returns without setting
 * sync.clockSocket; otherwise the socket is published there first. The reply carries t2, taken
 * right after receive, and t3, taken just before send, so the requester can subtract the server's
 * handling time.
 */
package com.draravik.signage

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import unnamed.ErrorLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

/**
 * Clock-sync responder. Answers each 3-field request `<tag,seq,t1>` with the 6-field reply
 * `<tag,seq,t1,t2,t3,epoch>`, where the last field comes from [epochProvider].
 */
internal suspend fun CoroutineScope.runClockSyncServer(sync: SyncManager, epochProvider: () -> Long) {
    val server = try {
        DatagramSocket(null).apply {
            reuseAddress = true
            bind(InetSocketAddress(sync.pingPort))
        }
    } catch (e: Exception) {
        ErrorLog.log("Could not start clock sync server: ", e.message, "SyncManager")
        return
    }
    sync.clockSocket = server

    val buffer = ByteArray(256)
    while (isActive) {
        // A new packet each pass resets its length to the full buffer, since receive shrinks it to
        // the last datagram's size.
        val packet = DatagramPacket(buffer, buffer.size)
        try {
            server.receive(packet)
            val t2 = System.currentTimeMillis()
            val data = String(packet.data, 0, packet.length).split(":")

            if (data.size == 3 && data[0] == sync.pingMessage) {
                val reqSeq = data[1]
                val reqT1 = data[2]
                val t3 = System.currentTimeMillis()
                // The sequence number and t1 are echoed as the original strings, without parsing.
                val resStr = "${sync.pongMessage}:$reqSeq:$reqT1:$t2:$t3:${epochProvider()}"
                val resPayload = resStr.toByteArray()
                server.send(DatagramPacket(resPayload, resPayload.size, packet.address, packet.port))
            }
        } catch (e: Exception) {
            // Errors are only logged while active, so failures during shutdown go unreported.
            if (isActive) {
                Log.d("SyncManager", "Clock sync server error: ${e.message}")
            }
        }
    }
}
