package unnamed

/** One measured clock offset and the round-trip time of its ping. */
data class ClockSample(val offsetMs: Double, val rttMs: Long)
