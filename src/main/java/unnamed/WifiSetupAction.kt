/*
 * Callable action that starts Wi-Fi setup of an ESP8266: it prepares the activity, requests the
 * device's access point by SSID, and hands the TV network credentials, a shared completion flag
 * and a ProvisionCallback wrapping the caller's callback to EspNetworkCallback.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import com.draravik.signage.EspNetworkCallback
import com.draravik.signage.MainActivity
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class WifiSetupAction(val activity: MainActivity) : (String, String, String, (Any?, Any?) -> Any?) -> Unit {
    override fun invoke(espSsid: String, tvSsid: String, tvPassword: String, callback: (Any?, Any?) -> Any?) {
        activity.prepareEspSetup()
        val provisioner = activity.espProvisioner
        val resultCallback = ProvisionCallback(callback, 1)
        // WifiNetworkSpecifier needs Android 10, so older devices get a failure result at once and
        // no request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            resultCallback.onResult(ProvisionResult("ESP8266 Wi-Fi setup requires Android 10 or newer", false))
            return
        }
        val connectivityManager = provisioner.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(espSsid)
            .build()
        // Wi-Fi without the internet capability, so the request can match an access point that
        // offers no internet.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
        val completed = AtomicBoolean(false)
        // Filled with the network callback before requestNetwork, so the callback can reach its
        // own instance whenever the system calls it.
        val callbackRef = Ref.ObjectRef<Any?>()
        val networkCallback = EspNetworkCallback(provisioner, tvSsid, tvPassword, espSsid, connectivityManager, callbackRef, completed, resultCallback)
        callbackRef.element = networkCallback
        connectivityManager.requestNetwork(request, networkCallback)
    }
}
