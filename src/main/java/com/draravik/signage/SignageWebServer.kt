package com.draravik.signage

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import unnamed.LayoutRepository
import unnamed.PlaylistStore
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The Leader's HTTP server (port 8080 in the app). Followers, mesh peers and fleet peers (through
 * the tunnel) read the same paths; none of them sends auth headers or query strings.
 *
 * Paths the clients in the code call (GET; HEAD works too):
 * - `/api/files` -> `[{"name","size","modified"}]`, the complete files of the media folder
 *   (never `.part` files, hidden files or folders), sorted by name.
 * - `/media/<name>` -> the whole file (200), or from byte N with `Range: bytes=N-` (206 and
 *   `Content-Range`); names outside the media folder -> 403, missing ones -> 404. A range that
 *   cannot be served is ignored (200, whole file), which the Follower's resumable download
 *   handles by starting over.
 * - `/api/layouts` -> `{"layouts":[LayoutTemplate],"activeId","screenWidthPx","screenHeightPx"}`.
 * - `/api/playlists` -> `[Playlist]`.
 * - `/api/durations` -> `{"<fileName>": ms}` from [durations].
 * - `/api/mode_state` -> `{"applicationMode","basicModeMuted","clockSourceMode"}`.
 *
 * Callback paths: every key of [callbacks] (GET or POST) answers with the JSON of what its
 * callback returns (`Unit` -> `{"ok":true}`; a String that already holds a JSON object or array
 * is sent as it is). MainActivity hands them as:
 * - `/api/epoch` MainActivityTask 6 (`{"epoch","serverTime"}`), `/api/time` MainActivityTask 9
 *   (synced now), `/api/esp/ssids` MainActivityTask 10, `/api/reload` MainActivityTask 11,
 *   `/api/sync` MainActivityTask 14,
 * - `/api/peers` ActivityTask 23, `/api/wifi/ssid` ActivityTask 24, `/api/device`
 *   ActivityTask 25, `/api/license/refresh` ActivityTask 26, `/api/group/leave` ActivityTask 27.
 *
 * Asynchronous paths (POST, JSON body; answer `{"ok":Boolean,"message":String?}`, 504 when the
 * callback does not report in time):
 * - `/api/esp/wifi` `{"espSsid","tvSsid","tvPassword"}` -> [wifiSetup] (WifiSetupAction).
 * - `/api/esp/rtc` `{"ip","epochMillis"}` -> [espRtcSync] (EspRtcSyncHandler); a missing
 *   `epochMillis` means this device's clock.
 * Body fields may also come as form or query parameters.
 *
 * Any other path -> 404. Callbacks run on [mainExecutor] when one is given (the server waits for
 * them), else on the request thread.
 */
class SignageWebServer(
    port: Int,
    private val mediaDir: File,
    private val layoutRepository: LayoutRepository,
    private val playlistStore: PlaylistStore,
    private val settings: SignageSettings,
    private val screenSize: () -> Any?,
    private val durations: () -> Any?,
    private val callbacks: Map<String, () -> Any?> = emptyMap(),
    private val wifiSetup: ((String, String, String, (Any?, Any?) -> Any?) -> Any?)? = null,
    private val espRtcSync: ((String, Long, (Any?, Any?) -> Any?) -> Any?)? = null,
    private val mainExecutor: Executor? = null,
) : NanoHTTPD(port) {

    companion object {
        private const val TAG = "SignageWebServer"
        private const val MIME_JSON = "application/json; charset=utf-8"
        private const val CALL_TIMEOUT_MS = 10_000L
        private const val WIFI_SETUP_TIMEOUT_MS = 60_000L
        private const val RTC_TIMEOUT_MS = 20_000L
        private const val MAX_BODY_BYTES = 64 * 1024

        private val GATEWAY_TIMEOUT = object : Response.IStatus {
            override fun getDescription() = "504 Gateway Timeout"
            override fun getRequestStatus() = 504
        }
    }

    private val gson = Gson()

    override fun serve(session: IHTTPSession): Response {
        val response = try {
            route(session)
        } catch (e: TimeoutException) {
            json(GATEWAY_TIMEOUT, mapOf("ok" to false, "message" to e.message))
        } catch (e: Exception) {
            Log.e(TAG, "${session.method} ${session.uri} failed: ${e.message}", e)
            json(Response.Status.INTERNAL_ERROR, mapOf("ok" to false, "message" to (e.message ?: e.toString())))
        }
        // Lets a browser page on another origin use the JSON endpoints.
        response.addHeader("Access-Control-Allow-Origin", "*")
        return if (session.method == Method.HEAD) headOnly(response) else response
    }

    /**
     * NanoHTTPD 2.3.1 writes the body for HEAD too, which would corrupt a kept-alive connection,
     * so a HEAD answer keeps the status and headers and sends no body.
     */
    private fun headOnly(response: Response): Response {
        // "bytes a-b/total" of a 206 gives its length; other bodies are read to their end.
        val range = response.getHeader("Content-Range")?.substringAfter("bytes ")?.substringBefore('/')?.split('-')
        val length = when (val data = response.data) {
            null -> 0L
            else -> if (range?.size == 2) range[1].toLong() - range[0].toLong() + 1
            else if (data is FileInputStream) data.channel.size() - data.channel.position()
            else data.available().toLong()
        }
        val head = newFixedLengthResponse(response.status, response.mimeType, ByteArrayInputStream(ByteArray(0)), 0L)
        for (name in listOf("Content-Range", "Accept-Ranges", "Access-Control-Allow-Origin")) {
            response.getHeader(name)?.let { head.addHeader(name, it) }
        }
        head.addHeader("Content-Length", length.toString())
        response.close()
        return head
    }

    private fun route(session: IHTTPSession): Response {
        val uri = session.uri ?: "/"
        val method = session.method
        if (method == Method.OPTIONS) {
            return newFixedLengthResponse(Response.Status.NO_CONTENT, MIME_PLAINTEXT, "").apply {
                addHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, OPTIONS")
                addHeader("Access-Control-Allow-Headers", "Content-Type, Range")
            }
        }
        val isGet = method == Method.GET || method == Method.HEAD
        val isPost = method == Method.POST

        if (uri.startsWith("/media/")) {
            return if (isGet) serveMedia(uri.removePrefix("/media/"), session.headers["range"]) else notAllowed()
        }
        when (uri) {
            "/api/files" -> return if (isGet) json(Response.Status.OK, listMediaFiles()) else notAllowed()
            "/api/layouts" -> return if (isGet) json(Response.Status.OK, layoutsPayload()) else notAllowed()
            "/api/playlists" -> return if (isGet) json(Response.Status.OK, playlistStore.loadPlaylists()) else notAllowed()
            "/api/durations" -> return if (isGet) json(Response.Status.OK, call(durations) ?: emptyMap<String, Long>()) else notAllowed()
            "/api/mode_state" -> return if (isGet) json(Response.Status.OK, modeState()) else notAllowed()
            "/api/esp/wifi" -> return if (isPost) espWifiSetup(session) else notAllowed()
            "/api/esp/rtc" -> return if (isPost) espRtc(session) else notAllowed()
        }
        val callback = callbacks[uri] ?: return notFound()
        // Some callbacks act (leave the group, reload), so HEAD does not run them.
        if (method != Method.GET && !isPost) return notAllowed()
        val value = call(callback)
        if (value === Unit) return json(Response.Status.OK, mapOf("ok" to true))
        // A callback that builds its own JSON (MainActivityTask 6) is passed through unchanged.
        if (value is String && isJsonContainer(value)) {
            return newFixedLengthResponse(Response.Status.OK, MIME_JSON, value)
        }
        return json(Response.Status.OK, value)
    }

    // ---- Files and media ----

    private fun listMediaFiles(): List<Map<String, Any>> =
        mediaDir.listFiles()
            ?.filter { it.isFile && isServedName(it.name) }
            ?.sortedBy { it.name }
            ?.map { linkedMapOf("name" to it.name, "size" to it.length(), "modified" to it.lastModified()) }
            .orEmpty()

    // Files still being written (".part") and hidden files are not offered.
    private fun isServedName(name: String) = !name.endsWith(".part") && !name.startsWith(".")

    private fun serveMedia(name: String, rangeHeader: String?): Response {
        if (name.isEmpty()) return notFound()
        val root = mediaDir.canonicalFile
        val file = File(root, name).canonicalFile
        // Canonical paths resolve ".." and symlinks, so a name cannot reach outside the folder.
        if (!file.path.startsWith(root.path + File.separator)) {
            return json(Response.Status.FORBIDDEN, mapOf("ok" to false, "message" to "forbidden"))
        }
        if (!file.isFile || !isServedName(file.name)) return notFound()

        val length = file.length()
        val mime = getMimeTypeForFile(file.name) ?: "application/octet-stream"
        val range = parseRange(rangeHeader, length)
        val response = if (range != null) {
            val (start, end) = range
            val input = FileInputStream(file)
            input.channel.position(start)
            newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, input, end - start + 1).apply {
                addHeader("Content-Range", "bytes $start-$end/$length")
            }
        } else {
            newFixedLengthResponse(Response.Status.OK, mime, FileInputStream(file), length)
        }
        response.addHeader("Accept-Ranges", "bytes")
        return response
    }

    /**
     * `bytes=N-`, `bytes=N-M` or `bytes=-S` as an inclusive (start, end) pair; null when there is
     * no single satisfiable range, so the whole file is sent instead.
     */
    private fun parseRange(header: String?, length: Long): Pair<Long, Long>? {
        val spec = header?.trim()?.takeIf { it.startsWith("bytes=") }?.removePrefix("bytes=") ?: return null
        if (spec.contains(',')) return null
        val dash = spec.indexOf('-').takeIf { it >= 0 } ?: return null
        val first = spec.substring(0, dash).trim()
        val last = spec.substring(dash + 1).trim()
        val range = if (first.isEmpty()) {
            val suffix = last.toLongOrNull() ?: return null
            if (suffix <= 0L) return null
            maxOf(0L, length - suffix) to length - 1
        } else {
            val start = first.toLongOrNull() ?: return null
            val end = if (last.isEmpty()) length - 1 else (last.toLongOrNull() ?: return null).coerceAtMost(length - 1)
            start to end
        }
        return range.takeIf { it.first >= 0L && it.first < length && it.first <= it.second }
    }

    // ---- Config ----

    private fun layoutsPayload(): Map<String, Any?> {
        val size = call(screenSize) as? kotlin.Pair<*, *>
        return linkedMapOf(
            "layouts" to layoutRepository.getLayouts(),
            "activeId" to layoutRepository.getActiveLayout()?.id,
            "screenWidthPx" to (size?.first as? Number)?.toInt(),
            "screenHeightPx" to (size?.second as? Number)?.toInt(),
        )
    }

    private fun modeState(): Map<String, Any?> = linkedMapOf(
        "applicationMode" to settings.applicationMode,
        "basicModeMuted" to settings.basicModeMuted,
        "clockSourceMode" to settings.clockSourceMode,
    )

    // ---- ESP panel (asynchronous callbacks) ----

    private fun espWifiSetup(session: IHTTPSession): Response {
        val action = wifiSetup ?: return unavailable()
        val body = readFields(session)
        val espSsid = body("espSsid")
        val tvSsid = body("tvSsid")
        if (espSsid.isNullOrEmpty() || tvSsid.isNullOrEmpty()) {
            return json(Response.Status.BAD_REQUEST, mapOf("ok" to false, "message" to "espSsid and tvSsid are required"))
        }
        val tvPassword = body("tvPassword") ?: ""
        return awaitResult(WIFI_SETUP_TIMEOUT_MS) { cb -> action(espSsid, tvSsid, tvPassword, cb) }
    }

    private fun espRtc(session: IHTTPSession): Response {
        val handler = espRtcSync ?: return unavailable()
        val body = readFields(session)
        val ip = body("ip")
        if (ip.isNullOrEmpty()) {
            return json(Response.Status.BAD_REQUEST, mapOf("ok" to false, "message" to "ip is required"))
        }
        val raw = body("epochMillis")
        val epochMillis = if (raw.isNullOrEmpty()) System.currentTimeMillis() else {
            raw.toBigDecimalOrNull()?.toLong()
                ?: return json(Response.Status.BAD_REQUEST, mapOf("ok" to false, "message" to "epochMillis must be a number"))
        }
        return awaitResult(RTC_TIMEOUT_MS) { cb -> handler(ip, epochMillis, cb) }
    }

    /**
     * serve() is synchronous, so the request thread waits (up to [timeoutMs]) for the callback
     * the action reports through; only its first report counts.
     */
    private fun awaitResult(timeoutMs: Long, start: ((Any?, Any?) -> Any?) -> Any?): Response {
        val latch = CountDownLatch(1)
        var reported: kotlin.Pair<Any?, Any?>? = null
        val cb: (Any?, Any?) -> Any? = { a, b ->
            synchronized(latch) { if (reported == null) reported = a to b }
            latch.countDown()
            Unit
        }
        call { start(cb) }
        if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw TimeoutException("no result within ${timeoutMs / 1000} s")
        }
        val (a, b) = synchronized(latch) { reported!! }
        return json(Response.Status.OK, describeResult(a, b))
    }

    /**
     * The order of the callback's two arguments is not fixed by the code, so they are read by
     * type: a Boolean is the success flag, a String the message, a Throwable a failure, and an
     * object with `success`/`message` fields (ProvisionResult) gives both.
     */
    private fun describeResult(a: Any?, b: Any?): Map<String, Any?> {
        var ok: Boolean? = null
        var message: String? = null
        for (value in listOf(a, b)) {
            when (value) {
                null, Unit -> {}
                is Boolean -> ok = value
                is String -> message = value
                is Throwable -> { ok = false; message = value.message ?: value.toString() }
                else -> {
                    val tree = runCatching { gson.toJsonTree(value) }.getOrNull() as? JsonObject ?: continue
                    tree.primitive("success")?.let { if (it.asJsonPrimitive.isBoolean) ok = it.asBoolean }
                    tree.primitive("message")?.let { message = it.asString }
                }
            }
        }
        return linkedMapOf("ok" to (ok ?: false), "message" to message)
    }

    private fun JsonObject.primitive(name: String): JsonElement? = get(name)?.takeIf { it.isJsonPrimitive }

    /** Fields of a JSON object body, then of a form body, then of the query string. */
    private fun readFields(session: IHTTPSession): (String) -> String? {
        val length = session.headers["content-length"]?.trim()?.toIntOrNull()?.coerceIn(0, MAX_BODY_BYTES) ?: 0
        val bytes = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = session.inputStream.read(bytes, read, length - read)
            if (n < 0) break
            read += n
        }
        val text = String(bytes, 0, read, Charsets.UTF_8).trim()
        val jsonBody = runCatching { JsonParser.parseString(text) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
        val formBody = if (jsonBody == null && text.isNotEmpty()) decodeParameters(text) else emptyMap()
        val query = session.parameters
        return { name ->
            jsonBody?.primitive(name)?.asString
                ?: formBody[name]?.firstOrNull()
                ?: query[name]?.firstOrNull()
        }
    }

    // ---- Helpers ----

    /** Runs a callback on [mainExecutor] when there is one and waits for its value. */
    private fun call(task: () -> Any?): Any? {
        val executor = mainExecutor ?: return task()
        val latch = CountDownLatch(1)
        var value: Any? = null
        var error: Throwable? = null
        executor.execute {
            try {
                value = task()
            } catch (t: Throwable) {
                error = t
            } finally {
                latch.countDown()
            }
        }
        if (!latch.await(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            throw TimeoutException("callback did not run within ${CALL_TIMEOUT_MS / 1000} s")
        }
        error?.let { throw it }
        return value
    }

    private fun isJsonContainer(text: String): Boolean {
        val trimmed = text.trim()
        if (!(trimmed.startsWith("{") || trimmed.startsWith("["))) return false
        return runCatching { JsonParser.parseString(trimmed) }.getOrNull()?.let { it.isJsonObject || it.isJsonArray } == true
    }

    private fun json(status: Response.IStatus, value: Any?): Response =
        newFixedLengthResponse(status, MIME_JSON, gson.toJson(value))

    private fun notFound() = json(Response.Status.NOT_FOUND, mapOf("ok" to false, "message" to "not found"))

    private fun notAllowed() = json(Response.Status.METHOD_NOT_ALLOWED, mapOf("ok" to false, "message" to "method not allowed"))

    private fun unavailable() = json(Response.Status.SERVICE_UNAVAILABLE, mapOf("ok" to false, "message" to "not available on this device"))
}
