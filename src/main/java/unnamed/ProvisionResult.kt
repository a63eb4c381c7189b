package unnamed

/** Outcome of one ESP8266 panel request (Wi-Fi provisioning or RTC set), with its user message. */
data class ProvisionResult(val message: String, val success: Boolean)
