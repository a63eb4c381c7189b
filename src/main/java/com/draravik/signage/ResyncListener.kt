/*
 * Listens on sync.resyncPort for resync datagrams. Each datagram whose text contains
 * sync.resyncTag triggers onResyncRequested on the main thread. If the bind fails, it logs and
 * returns; otherwise the socket is stored as sync.resyncSocket before the loop starts.
 */
package com.draravik.signage

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import unnamed.ErrorLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

/**
 * Resync broadcast listener. Every received datagram containing the resync message triggers
 * [onResyncRequested].
 */
internal suspend fun CoroutineScope.runResyncListener(sync: SyncManager, onResyncRequested: () -> Unit) {
    val socket = try {
        // The socket is created unbound so that reuseAddress can be set before bind, which only
        // takes effect in that order.
        DatagramSocket(null).apply {
            reuseAddress = true
            bind(InetSocketAddress(sync.resyncPort))
        }
    } catch (e: Exception) {
        ErrorLog.log("Could not start resync listener: ", e.message, "SyncManager")
        return
    }
    sync.resyncSocket = socket

    val buffer = ByteArray(256)
    while (isActive) {
        try {
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)

            val message = String(packet.data, 0, packet.length)
            // This is a substring match, so any payload that includes the tag counts.
            if (message.contains(sync.resyncTag)) {
                Log.d("SyncManager", "Resync broadcast received from ${packet.address?.hostAddress}")
                // Run the callback on the main thread.
                withContext(Dispatchers.Main) {
                    // The next receive waits until this callback returns.
                    onResyncRequested()
                }
            }
        } catch (e: Exception) {
            if (isActive) {
                Log.w("SyncManager", "Resync listener error: ${e.message}")
            }
        }
    }
}
