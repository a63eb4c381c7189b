/*
 * Acts as a no-argument callback chosen by kind: kind 2 logs a warning that the fleet media pull
 * failed and leaves the content as it is, and every other kind does nothing.
 */
package unnamed

import android.util.Log

/**
 * A callback with a fixed default action: kind 0 does nothing (the pairing callbacks before
 * MainActivity supplies its own); kind 2 is the error callback of the fleet (WAN) media pull and
 * logs the failure, the current content staying in place.
 */
class DefaultCallback(@JvmField val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            2 -> Log.w("MainActivity", "Fleet media pull failed, keeping current media")
            else -> {}
        }
    }
}
