package unnamed

/**
 * Playback parameters for BackgroundPlayer.setPlaybackParameters(): the playback speed (1.0 = normal). The
 * zone restores 1.0 before a hard seek so a clock-discipline speed-up or slow-down does not carry
 * over; the volume itself is setVolumeLevel().
 */
class PlaybackParameters(@JvmField val speed: Float)
