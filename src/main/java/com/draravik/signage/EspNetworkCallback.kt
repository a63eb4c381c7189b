/*
 * Hands a requested network to the provisioner once the system reports it available, and reports a
 * failure if it never becomes available. The credentials, connectivity manager and shared state
 * are passed through unchanged, so the provisioning call works on the same completed flag and
 * resultRef.
 */
package com.draravik.signage

import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.launch
import unnamed.EspProvisioner
import unnamed.ProvisionCallback
import unnamed.ProvisionResult

class EspNetworkCallback(
    val provisioner: EspProvisioner,
    val deviceId: String,
    val passphrase: String,
    val ssid: String,
    val connectivityManager: ConnectivityManager,
    val resultRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val completed: java.util.concurrent.atomic.AtomicBoolean,
    val callback: ProvisionCallback
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Launching on the provisioner's scope returns at once from the system callback, and the
        // work runs under that scope's lifetime.
        provisioner.scope.launch {
            provisioner.connectAndProvisionApi29OnAvailable(
                network = network,
                deviceId = deviceId,
                passphrase = passphrase,
                ssid = ssid,
                connectivityManager = connectivityManager,
                resultRef = resultRef,
                completed = completed,
                callback = callback
            )
        }
    }

    override fun onUnavailable() {
        // compareAndSet flips false to true only once, so if completion was already claimed, this
        // failure is dropped and the callback gets no second result.
        if (!completed.compareAndSet(false, true)) return
        callback.onResult(ProvisionResult("Could not connect to $ssid -- check it's powered on and in range", false))
    }
}
