/*
 * Posts the given epoch milliseconds to /rtc at a known IP and reports the result on the main
 * thread, turning any exception into a failed result.
 */
package com.draravik.signage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.EspProvisioner
import unnamed.ProvisionResult

suspend fun setRtcOnKnownIp(
    provisioner: EspProvisioner,
    ip: String,
    browserEpochMillis: Long,
    onResult: (ProvisionResult) -> Unit,
) {
    val result = try {
        // A null network is passed here, unlike the provisioning call.
        provisioner.postJson(null, "http://$ip/rtc", mapOf("epochMillis" to browserEpochMillis))
        ProvisionResult("RTC time updated", true)
    } catch (e: Exception) {
        ProvisionResult("Could not reach $ip: ${e.message}", false)
    }
    // There is no once-only guard, so each call delivers its own result.
    withContext(Dispatchers.Main) { onResult(result) }
}
