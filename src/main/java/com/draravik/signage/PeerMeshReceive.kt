package com.draravik.signage

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import unnamed.PeerRecord
import java.net.DatagramPacket
import java.net.DatagramSocket
import kotlin.jvm.internal.Ref

/**
 * Peer-mesh receive loop: parses beacons from other devices and records them in
 * [SyncManager.peerRegistry], keyed by sender IP. Beacons from this device are ignored.
 */
internal suspend fun CoroutineScope.receivePeerMessages(
    sync: SyncManager,
    socket: Ref.ObjectRef<DatagramSocket>,
    deviceId: String
) {
    val buffer = ByteArray(256)
    while (isActive) {
        val packet = DatagramPacket(buffer, buffer.size)
        try {
            // The socket is read through the `Ref` on every pass, so replacing `element` takes
            // effect at the next receive.
            socket.element.receive(packet)
            // `continue` skips the packet without logging.
            val senderIp = packet.address?.hostAddress ?: continue
            val data = String(packet.data, 0, packet.length).split(":")
            // layout <tag,senderId,leaderContactAgoMs,epoch>
            if (data.size == 4 && data[0] == sync.peerMessage && data[1] != deviceId) {
                // A beacon with a non-numeric field is dropped whole.
                val rc = data[2].toLongOrNull() ?: continue
                val now = data[3].toLongOrNull() ?: continue
                // The entry is keyed by IP, so a later beacon from the same address overwrites it
                // even if the `senderId` differs. `epoch` is on the sender's clock, while
                // `lastSeenMs` is the local clock.
                // Logged when a peer is first heard at this address (or another device takes it over).
                if (sync.peerRegistry[senderIp]?.clientId != data[1]) Log.i("SyncManager", "Peer beacon from $senderIp: device ${data[1]}, leader contact $rc ms ago, epoch $now")
                sync.peerRegistry[senderIp] = PeerRecord(
                    senderId = data[1],
                    leaderContactAgoMs = rc,
                    epoch = now,
                    lastSeenMs = System.currentTimeMillis(),
                )
            }
        } catch (e: Exception) {
            if (isActive) {
                Log.d("SyncManager", "Peer mesh receive error: ${e.message}")
            }
        }
    }
}
