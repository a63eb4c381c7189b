package unnamed

/** A DRARAVIK_RTC broadcast from a clock panel: its time, its id and the address it came from. */
data class RtcClockSample(val epoch: Long, val deviceId: String, val fromIp: String)
