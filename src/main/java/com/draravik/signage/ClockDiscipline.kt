package com.draravik.signage

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * Periodic clock discipline: pings the master's clock-sync server every [intervalMs] with a
 * sequence number and the local send time. From the four timestamps of each matching reply it
 * derives the clock offset, filters it and hands it, together with the master's playhead, to
 * [onOffset] on the main thread.
 */
internal suspend fun CoroutineScope.runClockDiscipline(
    sync: SyncManager,
    masterIp: String,
    port: Int,
    intervalMs: Long,
    onOffset: (Double, Long) -> Unit,
) {
    // The 800 ms receive timeout keeps a lost reply from blocking the loop, so `isActive` is
    // checked again and the next ping goes out.
    val socket = DatagramSocket().apply { soTimeout = 800 }

    try {
        val targetIp = InetAddress.getByName(masterIp)
        var seq = 0L
        while (isActive) {
            seq++
            try {
                val t1 = System.currentTimeMillis()
                val reqMsg = "${sync.pingMessage}:$seq:$t1"
                val reqBytes = reqMsg.toByteArray()
                socket.send(DatagramPacket(reqBytes, reqBytes.size, targetIp, port))

                val buf = ByteArray(256)
                val resPacket = DatagramPacket(buf, buf.size)
                socket.receive(resPacket)
                val t4 = System.currentTimeMillis()

                // layout <tag,seq,t1,t2,t3,playhead>
                val resMsg = String(resPacket.data, 0, resPacket.length).split(":")
                // Matching the sequence number drops late replies to earlier pings that already
                // timed out.
                if (resMsg.size == 6 && resMsg[0] == sync.pongMessage && resMsg[1] == seq.toString()) {
                    val mT1 = resMsg[2].toLongOrNull()
                    val mT2 = resMsg[3].toLongOrNull()
                    val mT3 = resMsg[4].toLongOrNull()
                    val mPlayhead = resMsg[5].toLongOrNull()

                    // The echoed t1 must equal this ping's send time. Any unparsable field drops
                    // the sample.
                    if (mT1 != null && mT1 == t1 && mT2 != null && mT3 != null && mPlayhead != null) {
                        // The result is local minus master. Example: t1=1000, t2=1060, t3=1062,
                        // t4=1022 gives ((-60) + (-40)) / 2 = -50, so the local clock is 50 ms
                        // behind.
                        val offset = ((t1 - mT2) + (t4 - mT3)) / 2.0

                        // t4 - t1 is the round-trip time of this sample.
                        val appliedOffset = sync.recordClockSample(offset, t4 - t1)
                        val filteredOffset = sync.offsetFilter.filter(appliedOffset, t4)

                        withContext(Dispatchers.Main) {
                            onOffset(filteredOffset, mPlayhead)
                        }
                    }
                }
            } catch (e: SocketTimeoutException) {
                // A timeout is a lost packet: keep polling on the next tick.
                Log.d("SyncManager", "Clock ping timed out (packet lost) -- retrying next tick")
            } catch (e: Exception) {
                Log.d("SyncManager", "Clock discipline sample skipped: ${e.message}")
            }
            // The delay also runs after timeouts and errors, so failures never spin.
            delay(intervalMs)
        }
    } finally {
        // Closing in finally releases the port on cancellation too.
        try {
            socket.close()
        } catch (e: Exception) {
        }
    }
}
