/*
 * Adapts a ProvisionResult to a two-argument callback and logs it under a label chosen by kind: 0
 * for RTC, any other value for Wi-Fi.
 */
package unnamed

import android.util.Log

/**
 * Hands an ESP panel result on to the caller's two-argument callback as (success: Boolean,
 * message: String). Kind 0 is the RTC write, kind 1 the Wi-Fi setup.
 */
class ProvisionCallback(
    @JvmField val callback: Function2<Any?, Any?, Any?>,
    @JvmField val kind: Int,
) : (ProvisionResult) -> Unit {
    fun onResult(result: ProvisionResult) {
        Log.i("EspProvisioner", (if (kind == 0) "RTC set: " else "Wi-Fi setup: ") + result.message)
        // success goes first and message second, both as untyped values.
        callback.invoke(result.success, result.message)
    }

    override fun invoke(result: ProvisionResult) = onResult(result)
}
