package unnamed

/** The mesh peer chosen by selectLeader to relay a sync when the Leader is unreachable. */
class LeaderCandidate(@JvmField val ip: String, val clientId: String, boot: Long, val epoch: Long) {
    /** The peer's time since its last real Leader contact; Long.MAX_VALUE means never. */
    @JvmField val leaderContactAgeMs: Long = boot
}
