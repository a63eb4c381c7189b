/*
 * Sends JSON to the ESP panel and runs panel work on its own background coroutine scope. postJson
 * resolves the URL through Endpoints, can bind the connection to a given Network, and throws on a
 * non-2xx status. The instance method only forwards to the companion. The Wi-Fi and RTC entry
 * points hand off to top-level functions in the signage package and pass this instance along.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.draravik.signage.connectAndProvisionOnAvailable
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.draravik.signage.MainActivity
import java.net.HttpURLConnection
import java.net.URL

class EspProvisioner(
    @JvmField
    val activity: MainActivity
) {
    @JvmField
    val json = Gson()

    @JvmField
    val scope: CoroutineScope

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, so later launches
     * still run. Dispatchers.IO keeps the blocking HTTP calls off the main thread.
     */
    init {
        // Make sure the scope's context carries a job
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    }

    /** The context of the panel requests (the activity). */
    val context: Context
        get() = activity

    /** POSTs [payload] as JSON to [url], over [network] when given; throws on a non-2xx answer. */
    fun postJson(network: Network?, url: String, payload: Map<*, *>) {
        // Passes this instance so the companion serializes the payload with this instance's Gson.
        Companion.postJson(this, network, url, payload)
    }

    /**
     * On the ESP access point's network (API 29+): sends the home Wi-Fi credentials ([deviceId] is
     * the home SSID, [passphrase] its password, [ssid] the panel's SSID), unregisters the network
     * callback held in [resultRef] and reports once through [callback].
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun connectAndProvisionApi29OnAvailable(
        network: Network,
        deviceId: String,
        passphrase: String,
        ssid: String,
        connectivityManager: ConnectivityManager,
        resultRef: Ref.ObjectRef<Any?>,
        completed: AtomicBoolean,
        callback: (ProvisionResult) -> Unit,
    ) {
        // The unchecked cast only relabels the generic type of resultRef to the callback type the
        // shared function expects.
        connectAndProvisionOnAvailable(
            this, network, deviceId, passphrase, ssid, connectivityManager,
            resultRef as Ref.ObjectRef<ConnectivityManager.NetworkCallback>, completed, callback
        )
    }

    /** Sets the RTC of the panel at [ip] to [epochMs] in this scope; [callback] gets the result on the main thread. */
    fun setRtcOnKnownIp(ip: String, epochMs: Long, callback: (ProvisionResult) -> Unit) {
        // Returns at once; the panel request runs on an IO worker, so a caller on the main thread
        // is not blocked.
        scope.launch { com.draravik.signage.setRtcOnKnownIp(this@EspProvisioner, ip, epochMs, callback) }
    }

    companion object {
        @JvmStatic
        fun postJson(provisioner: EspProvisioner, network: Network?, urlStr: String, payload: Map<*, *>) {
            val url = URL(Endpoints.resolve(urlStr))
            // With a Network the connection is bound to that network; with null it uses the
            // default route.
            val connection = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                // doOutput is needed before the request body can be written.
                connection.doOutput = true
                // Connect and read each give up after 5000 ms.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray() encodes as UTF-8, and use closes the stream even if the
                // write throws.
                connection.outputStream.use { outputStream ->
                    outputStream.write(provisioner.json.toJson(payload).toByteArray())
                }
                // Reading the status sends the request and waits for the answer, bounded by the
                // read timeout.
                val responseCode = connection.responseCode
                // Any status outside 200..299 is thrown as an error, e.g. 204 passes and 304
                // throws.
                if (200 > responseCode || responseCode >= 300) {
                    // The message names the URL as given, not the resolved one.
                    throw Exception("HTTP $responseCode from $urlStr")
                }
            } finally {
                // Runs on success, HTTP error and I/O failure alike.
                connection.disconnect()
            }
        }
    }
}
