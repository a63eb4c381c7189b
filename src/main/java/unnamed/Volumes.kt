/*
 * Clamps item gains to a player level: NaN gives 1.0, 1.5 gives 1.0 and -0.2 gives 0.
 */
package unnamed

object Volumes {
    /** An item's volume gain (1.0 = as recorded) as a player volume in 0..1. */
    @JvmStatic
    fun toLevel(gain: Float): Float = if (gain.isNaN()) 1f else gain.coerceIn(0f, 1f)
}
