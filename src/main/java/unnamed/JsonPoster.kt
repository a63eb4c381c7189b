package unnamed

import android.net.Network
import com.draravik.signage.MainActivity
import java.net.HttpURLConnection
import java.net.URL

class JsonPoster(
    @JvmField
    val activity: MainActivity
) {
    @JvmField
    val json = JsonCodec()

    @JvmField
    val scope: TaskScope

    init {
        val context = AppDispatchers.background.plus(SimpleJob())
        // Make sure the scope's context carries a job
        scope = TaskScope(if (context.get(JobKey.instance) == null) context.plus(SimpleJob()) else context)
    }

    companion object {
        @JvmStatic
        fun postJson(uf: JsonPoster, network: Network?, urlStr: String, payload: Map<*, *>) {
            val url = URL(urlStr)
            // With a Network the connection is bound to that network; with null it uses the
            // default route.
            val connection = (network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                // Connect and read each give up after 5000 ms.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { outputStream ->
                    outputStream.write(uf.json.toJson(payload).toByteArray())
                }
                val responseCode = connection.responseCode
                // Any status outside 200..299 is thrown as an error, e.g. 204 passes and 304
                // throws.
                if (200 > responseCode || responseCode >= 300) {
                    throw Exception("HTTP $responseCode from $urlStr")
                }
            } finally {
                // Runs on success, HTTP error and I/O failure alike.
                connection.disconnect()
            }
        }
    }
}
