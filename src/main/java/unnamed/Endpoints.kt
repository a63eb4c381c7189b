/*
 * Scans the placeholder list in order and lets the first prefix that matches up to a host boundary
 * decide the result. Once a prefix has matched, no later entry is tried, whether or not its
 * property is set. The properties are read on every call, so a test or launcher can change them at
 * runtime.
 */
package unnamed

/**
 * Points the placeholder hosts named in the code at another server by a setting. The cloud hosts
 * (fleet.example, pairing.example, console.example, licensing.example) follow the system property
 * `signage.cloud.base`, the ESP8266 panel's access-point address (192.168.4.1) follows
 * `signage.esp.base`; each value is a scheme and authority such as `http://127.0.0.1:8787`. Only
 * the scheme and host of a matching URL change; path and query stay. Without the property, or for
 * any other URL, the URL is returned as it is.
 */
object Endpoints {
    const val CLOUD_BASE_PROPERTY = "signage.cloud.base"
    const val ESP_BASE_PROPERTY = "signage.esp.base"

    private val placeholders = listOf(
        "https://fleet.example" to CLOUD_BASE_PROPERTY,
        "https://pairing.example" to CLOUD_BASE_PROPERTY,
        "https://console.example" to CLOUD_BASE_PROPERTY,
        "https://licensing.example" to CLOUD_BASE_PROPERTY,
        // A paired device's domain behind its tunnel, as a group push names it.
        "https://device.example" to CLOUD_BASE_PROPERTY,
        "http://192.168.4.1" to ESP_BASE_PROPERTY,
    )

    @JvmStatic
    fun resolve(url: String): String {
        for ((prefix, property) in placeholders) {
            // The prefix must end at the host: "https://fleet.example.org" is not a match.
            if (!url.startsWith(prefix)) continue
            val rest = url.substring(prefix.length)
            if (rest.isNotEmpty() && rest[0] != '/' && rest[0] != '?') continue
            val base = System.getProperty(property)?.trim()?.trimEnd('/')
            // A blank property counts as unset and leaves the URL unchanged.
            return if (base.isNullOrEmpty()) url else base + rest
        }
        return url
    }
}
