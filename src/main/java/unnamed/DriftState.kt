/*
 * Holds one zone's controller history: the integral, the last error and its timestamp, all
 * starting at zero.
 */
package unnamed

/**
 * A zone's clock-discipline controller history, handed to MainActivity.disciplineClock() and reset
 * before a hard seek or a new file.
 */
class DriftState {
    @JvmField var integral: Double = 0.0
    @JvmField var lastError: Double = 0.0
    @JvmField var lastTimeMs: Long = 0L
}
