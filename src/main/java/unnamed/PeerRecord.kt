/*
 * Holds the four beacon values as read-only properties under other names. boot is the
 * Leader-contact age, version is the epoch and lastSeen is the receive time.
 */
package unnamed

/**
 * Last beacon heard from a mesh peer. The beacon carries the sender id, its time since its last
 * real Leader contact (Long.MAX_VALUE = never) and its playlist epoch; lastSeen is the local
 * receive time.
 */
class PeerRecord(senderId: String, leaderContactAgoMs: Long, epoch: Long, lastSeenMs: Long) {
    val clientId = senderId
    val boot = leaderContactAgoMs
    val version = epoch
    val lastSeen = lastSeenMs
}
