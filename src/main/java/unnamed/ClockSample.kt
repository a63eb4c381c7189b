package unnamed

/** One measured clock offset and the local time it was taken at. */
data class ClockSample(val offsetMs: Double, val epochMs: Long)
