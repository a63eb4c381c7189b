/*
 * Posts the TV's Wi-Fi credentials over the given network and reports one outcome on the main
 * thread. Success or any exception becomes a ProvisionResult. Afterwards the network callback is
 * unregistered, and the shared flag lets only the first delivery through.
 */
package com.draravik.signage

import android.net.ConnectivityManager
import android.net.Network
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.EspProvisioner
import unnamed.ProvisionResult

suspend fun connectAndProvisionOnAvailable(
    provisioner: EspProvisioner,
    network: Network,
    tvSsid: String,
    tvPassword: String,
    espSsid: String,
    connectivityManager: ConnectivityManager,
    callback: Ref.ObjectRef<ConnectivityManager.NetworkCallback>,
    resultDelivered: AtomicBoolean,
    onResult: (ProvisionResult) -> Unit,
) {
    val result = try {
        provisioner.postJson(network, "http://192.168.4.1/wifi",
            mapOf("ssid" to tvSsid, "password" to tvPassword))
        ProvisionResult("Sent Wi-Fi credentials to $espSsid -- it will rejoin your network shortly", true)
    } catch (e: Exception) {
        ProvisionResult("Could not reach $espSsid: ${e.message}", false)
    }
    // Unregister errors are swallowed, so a callback that was already removed cannot block result
    // delivery.
    try { connectivityManager.unregisterNetworkCallback(callback.element) } catch (_: Exception) {}
    // compareAndSet succeeds once; if another path already delivered a result, this one is
    // dropped.
    if (resultDelivered.compareAndSet(false, true)) withContext(Dispatchers.Main) { onResult(result) }
}
