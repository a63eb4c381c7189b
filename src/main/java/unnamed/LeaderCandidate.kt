package unnamed

/**
 * The mesh peer chosen by selectLeader to relay a sync when the Leader is unreachable;
 * leaderContactAgeMs is its time since its last real Leader contact (Long.MAX_VALUE means never).
 */
class LeaderCandidate(@JvmField val ip: String, val clientId: String, @JvmField val leaderContactAgeMs: Long, val epoch: Long)
