/*
 * Thin static wrappers over android.util.Log at warn and error level, plus two-string
 * concatenation, callable from Java without a companion reference.
 */
package unnamed

import android.util.Log

/**
 * The app's shared log and string helpers: a message is its prefix followed by the detail.
 */
object ErrorLog {
    @JvmStatic
    fun log(prefix: String, msg: String?, tag: String) {
        Log.w(tag, prefix + msg)
    }

    @JvmStatic
    fun logError(prefix: String, msg: String?, tag: String) {
        Log.e(tag, prefix + msg)
    }

    @JvmStatic
    fun concat(a: String?, b: String?): String = a + b

    @JvmStatic
    fun join(a: String?, b: String?): String = a + b

    /** Used by the media3 copy in SampleKey, whose results it discards. */
    @JvmStatic
    fun toMaxRadixAll(vararg values: Int) {
    }
}
