/*
 * Serves a Leader's media folder, layouts, playlists and settings over HTTP to other devices, and
 * runs app actions for them. Every request enters serve(), which turns a TimeoutException into a
 * 504 and any other exception into a 500, and hands the rest to route(). route() tries the
 * login-guarded edit table first, then the media prefix, then the fixed read paths and ESP
 * actions, and last the injected callbacks. ESP actions block the request thread in awaitResult()
 * until their report arrives. Apart from the Gson instance the server keeps no state; the stores,
 * settings and lambdas passed in hold all data.
 */
package com.draravik.signage

import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import unnamed.LayoutRepository
import unnamed.PlaylistStore
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The Leader's HTTP server (port 8080 in the app). Followers, mesh peers and fleet peers (through
 * the tunnel) read the same paths; none of them sends auth headers or query strings.
 *
 * Paths the clients call (GET):
 * - `/api/files` -> `[{"name","size","modified"}]`, the complete files of the media folder
 *   (never `.part` files or folders), sorted by name.
 * - `/media/<name>` -> the whole file (200), or from byte N with `Range: bytes=N-` (206 and
 *   `Content-Range`); names outside the media folder -> 403, missing ones -> 404. A start past
 *   the end is ignored (200, whole file), which the Follower's resumable download handles by
 *   starting over.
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
 * Asynchronous paths (POST, JSON body; answer `{"ok":Boolean,"message":String}` from the
 * callback's (success, message) report, 504 when it does not report in time):
 * - `/api/esp/wifi` `{"espSsid","tvSsid","tvPassword"}` -> [wifiSetup] (WifiSetupAction).
 * - `/api/esp/rtc` `{"ip","epochMillis"}` -> [espRtcSync] (EspRtcSyncHandler); a missing
 *   `epochMillis` means this device's clock.
 *
 * Edit paths: the keys of [edits] (POST; JSON body `{"name"}` to create, `{"id","name"}` to rename,
 * `{"id"}` to delete or activate, else the payload class or `{"username","password"}`), with HTTP
 * Basic credentials checked by [SignageSettings.verifyLogin] (missing or wrong -> 401, nothing
 * changes). A created layout or playlist is sent back, a store's Boolean as `{"ok":Boolean}`; after
 * a change that took effect the `/api/reload` callback runs, so it plays and Followers hear of it.
 *
 * Any other path -> 404. Callbacks run on the request thread.
 */
class SignageWebServer(
    port: Int,
    private val mediaDir: File,
    private val layoutRepository: LayoutRepository,
    private val playlistStore: PlaylistStore,
    private val settings: SignageSettings,
    private val screenSize: () -> Any?,
    private val durations: () -> Any?,
    private val callbacks: Map<String, () -> Any?>,
    private val wifiSetup: (String, String, String, (Any?, Any?) -> Any?) -> Any?,
    private val espRtcSync: (String, Long, (Any?, Any?) -> Any?) -> Any?,
) : NanoHTTPD(port) {

    companion object {
        private const val TAG = "SignageWebServer"
        private const val MIME_JSON = "application/json; charset=utf-8"
        /**
         * How long awaitResult() blocks for each ESP action before the request becomes a 504.
         */
        private const val WIFI_SETUP_TIMEOUT_MS = 60_000L
        private const val RTC_TIMEOUT_MS = 20_000L

        /**
         * A hand-made status so json() can send a 504 line through the same Response path as the
         * built-in statuses.
         */
        private val GATEWAY_TIMEOUT = object : Response.IStatus {
            override fun getDescription() = "504 Gateway Timeout"
            override fun getRequestStatus() = 504
        }
    }

    private val gson = Gson()

    override fun serve(session: IHTTPSession): Response = try {
        route(session)
    } catch (e: TimeoutException) {
        // The message comes from awaitResult(), for example "no result within 60 s" for the Wi-Fi
        // setup.
        json(GATEWAY_TIMEOUT, mapOf("ok" to false, "message" to e.message))
    } catch (e: Exception) {
        // Only this 500 case is logged; timeouts and 4xx answers are not.
        Log.e(TAG, "${session.method} ${session.uri} failed: ${e.message}", e)
        json(Response.Status.INTERNAL_ERROR, mapOf("ok" to false, "message" to (e.message ?: e.toString())))
    }

    private fun route(session: IHTTPSession): Response {
        val uri = session.uri ?: "/"
        val method = session.method
        val isGet = method == Method.GET
        val isPost = method == Method.POST

        // Edit paths are matched before everything else, so their keys never reach the callback
        // map, and a GET on one gets 405 rather than 404.
        edits[uri]?.let { return if (isPost) edit(session, it) else notAllowed() }
        if (uri.startsWith("/media/")) {
            // NanoHTTPD stores header names in lower case, so "range" matches a client's "Range"
            // header.
            return if (isGet) serveMedia(uri.removePrefix("/media/"), session.headers["range"]) else notAllowed()
        }
        // A path answered here is never looked up in callbacks, even when a callback is registered
        // under the same key.
        when (uri) {
            "/api/files" -> return if (isGet) json(Response.Status.OK, listMediaFiles()) else notAllowed()
            "/api/layouts" -> return if (isGet) json(Response.Status.OK, layoutsPayload()) else notAllowed()
            "/api/playlists" -> return if (isGet) json(Response.Status.OK, playlistStore.loadPlaylists()) else notAllowed()
            "/api/durations" -> return if (isGet) json(Response.Status.OK, durations() ?: emptyMap<String, Long>()) else notAllowed()
            "/api/mode_state" -> return if (isGet) json(Response.Status.OK, modeState()) else notAllowed()
            "/api/esp/wifi" -> return if (isPost) espWifiSetup(session) else notAllowed()
            "/api/esp/rtc" -> return if (isPost) espRtc(session) else notAllowed()
        }
        // An unknown path gets 404 whatever its method; a registered callback path called with PUT
        // or DELETE gets 405.
        val callback = callbacks[uri] ?: return notFound()
        if (!isGet && !isPost) return notAllowed()
        // The callback runs synchronously on the request thread, and any exception it throws
        // becomes a 500 in serve().
        val value = callback()
        if (value === Unit) return json(Response.Status.OK, mapOf("ok" to true))
        // A callback that builds its own JSON (MainActivityTask 6) is passed through unchanged.
        if (value is String && isJsonContainer(value)) {
            return newFixedLengthResponse(Response.Status.OK, MIME_JSON, value)
        }
        // Other values, plain strings included, go through Gson; a callback that returns "done" is
        // sent as the JSON string "\"done\"".
        return json(Response.Status.OK, value)
    }

    // ---- Files and media ----

    private fun listMediaFiles(): List<Map<String, Any>> =
        mediaDir.listFiles()
            ?.filter { it.isFile && !it.name.endsWith(".part") }
            ?.sortedBy { it.name }
            ?.map { linkedMapOf("name" to it.name, "size" to it.length(), "modified" to it.lastModified()) }
            .orEmpty()

    /**
     * Sends one file of the media folder, whole or from a start byte, always advertising
     * byte-range support.
     */
    private fun serveMedia(name: String, rangeHeader: String?): Response {
        if (name.isEmpty()) return notFound()
        val root = mediaDir.canonicalFile
        // Canonical form turns "../x" into a path beside the folder (403), and "." into the folder
        // itself, which also fails because a separator must follow the root.
        val file = File(root, name).canonicalFile
        // Canonical paths resolve ".." and symlinks, so a name cannot reach outside the folder.
        if (!file.path.startsWith(root.path + File.separator)) {
            return json(Response.Status.FORBIDDEN, mapOf("ok" to false, "message" to "forbidden"))
        }
        // Files still being written (".part") are not offered.
        if (!file.isFile || file.name.endsWith(".part")) return notFound()

        val length = file.length()
        val mime = getMimeTypeForFile(file.name) ?: "application/octet-stream"
        // Any null from parseRange falls through to the whole-file 200 answer.
        val range = parseRange(rangeHeader, length)
        val response = if (range != null) {
            val (start, end) = range
            // The stream is moved to the start byte; the fixed length then stops it at the end.
            // With a length of 1000 and "bytes=400-", 600 bytes go out with "bytes 400-999/1000".
            val input = FileInputStream(file)
            input.channel.position(start)
            newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, input, end - start + 1).apply {
                addHeader("Content-Range", "bytes $start-$end/$length")
            }
        } else {
            newFixedLengthResponse(Response.Status.OK, mime, FileInputStream(file), length)
        }
        // Added to both 200 and 206 answers, so a Follower can resume after a full download was
        // cut off.
        response.addHeader("Accept-Ranges", "bytes")
        return response
    }

    /** `bytes=N-` as an inclusive (start, end) pair; null when it is not that form or N is past the end. */
    private fun parseRange(header: String?, length: Long): Pair<Long, Long>? {
        // Only the open-ended form matches; "bytes=0-99", "bytes=-500" or several ranges give null
        // and thus the whole file.
        val start = header?.let { Regex("bytes=(\\d+)-").matchEntire(it.trim()) }?.groupValues?.get(1)?.toLongOrNull() ?: return null
        // The start must lie inside the file; for a length of 1000, a start of 1000 or more
        // returns null.
        return if (start < length) start to length - 1 else null
    }

    // ---- Config ----

    private fun layoutsPayload(): Map<String, Any?> {
        // Width and height are filled only when screenSize() gives a Pair of Numbers; anything
        // else leaves both null. toInt() turns 1920.0 into 1920.
        val size = screenSize() as? kotlin.Pair<*, *>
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
        // An unparseable body makes every field null, so the request fails the check below with
        // 400.
        val body = readFields(readBody(session))
        val espSsid = body("espSsid")
        val tvSsid = body("tvSsid")
        // Empty strings count as missing.
        if (espSsid.isNullOrEmpty() || tvSsid.isNullOrEmpty()) {
            return json(Response.Status.BAD_REQUEST, mapOf("ok" to false, "message" to "espSsid and tvSsid are required"))
        }
        // A missing password is passed on as an empty string rather than rejected.
        val tvPassword = body("tvPassword") ?: ""
        return awaitResult(WIFI_SETUP_TIMEOUT_MS) { cb -> wifiSetup(espSsid, tvSsid, tvPassword, cb) }
    }

    private fun espRtc(session: IHTTPSession): Response {
        val body = readFields(readBody(session))
        val ip = body("ip")
        if (ip.isNullOrEmpty()) {
            return json(Response.Status.BAD_REQUEST, mapOf("ok" to false, "message" to "ip is required"))
        }
        val raw = body("epochMillis")
        // A number with a fraction is cut to whole milliseconds ("1234.9" becomes 1234); text that
        // is not a number gets a 400.
        val epochMillis = if (raw.isNullOrEmpty()) System.currentTimeMillis() else {
            raw.toBigDecimalOrNull()?.toLong()
                ?: return json(Response.Status.BAD_REQUEST, mapOf("ok" to false, "message" to "epochMillis must be a number"))
        }
        return awaitResult(RTC_TIMEOUT_MS) { cb -> espRtcSync(ip, epochMillis, cb) }
    }

    /**
     * serve() is synchronous, so the request thread waits (up to [timeoutMs]) for the callback
     * the action reports (success, message) through.
     */
    private fun awaitResult(timeoutMs: Long, start: ((Any?, Any?) -> Any?) -> Any?): Response {
        val latch = CountDownLatch(1)
        var reported: Map<String, Any?> = emptyMap()
        // The result is stored before countDown(), so the waiting thread sees it after await(). If
        // the action reports synchronously inside start, await() returns at once.
        start { ok, message -> reported = linkedMapOf("ok" to ok, "message" to message); latch.countDown() }
        // A report that comes after the timeout only counts down a latch nobody waits on, and is
        // dropped.
        if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            // 20_000 ms reads as "no result within 20 s"; serve() turns the exception into a 504.
            throw TimeoutException("no result within ${timeoutMs / 1000} s")
        }
        return json(Response.Status.OK, reported)
    }

    // ---- Edit paths (login) ----

    /** What each edit path does with its request body. */
    private val edits: Map<String, (String) -> Any?> = mapOf(
        "/api/layouts/create" to { body -> layoutRepository.createLayout(field(body, "name")) },
        "/api/layouts/rename" to { body -> layoutRepository.renameLayout(field(body, "id"), field(body, "name")) },
        "/api/layouts/delete" to { body -> layoutRepository.deleteLayout(field(body, "id")) },
        "/api/layouts/activate" to { body -> layoutRepository.setActiveLayout(field(body, "id")) },
        "/api/layouts/zones" to { body ->
            gson.fromJson(body, LayoutZonesPayload::class.java).let { layoutRepository.updateZones(it.id, it.zones) }
        },
        "/api/layouts/overlays" to { body ->
            gson.fromJson(body, LayoutOverlaysPayload::class.java).let { layoutRepository.updateOverlays(it.id, it.overlays) }
        },
        "/api/layouts/background_sound" to { body ->
            gson.fromJson(body, LayoutBackgroundSoundPayload::class.java).let { layoutRepository.updateBackgroundSound(it.id, it.backgroundSound) }
        },
        "/api/playlists/create" to { body -> playlistStore.createPlaylist(field(body, "name")) },
        "/api/playlists/rename" to { body -> playlistStore.renamePlaylist(field(body, "id"), field(body, "name")) },
        "/api/playlists/delete" to { body -> playlistStore.deletePlaylist(field(body, "id")) },
        "/api/playlists/items" to { body ->
            gson.fromJson(body, PlaylistItemsPayload::class.java).let { playlistStore.updateItems(it.id, it.items) }
        },
        "/api/credentials" to { body -> settings.updateCredentials(field(body, "username"), field(body, "password")) },
    )

    /**
     * Runs one edit action after a Basic-auth check and triggers a reload when the change took
     * effect.
     */
    private fun edit(session: IHTTPSession, action: (String) -> Any?): Response {
        // The credentials are checked before the body is read, so a refused request leaves the
        // store untouched.
        if (!loggedIn(session.headers["authorization"])) {
            return json(Response.Status.UNAUTHORIZED, mapOf("ok" to false, "message" to "login required")).apply {
                addHeader("WWW-Authenticate", "Basic realm=\"signage\"")
            }
        }
        // A malformed body makes the action throw, which serve() turns into a 500 without a
        // reload.
        val result = action(readBody(session))
        // Every result but false reloads, including Unit and null; changing the credentials never
        // reloads.
        if (result != false && session.uri != "/api/credentials") callbacks["/api/reload"]?.invoke()
        // A rename that returns false is sent as {"ok":false}; a created layout or playlist object
        // is serialised as it is.
        return json(Response.Status.OK, if (result is Boolean || result === Unit) mapOf("ok" to (result != false)) else result)
    }

    /** `Authorization: Basic base64(user:password)`, checked with [SignageSettings.verifyLogin]. */
    private fun loggedIn(header: String?): Boolean {
        // The scheme is matched case-insensitively, so "basic ..." also works; substring(6) drops
        // the six characters of "Basic ".
        val encoded = header?.takeIf { it.startsWith("Basic ", ignoreCase = true) }?.substring(6)?.trim() ?: return false
        // Invalid Base64 throws inside runCatching, and the login fails.
        val login = runCatching { String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8) }.getOrNull() ?: return false
        // The split is at the first colon: "admin:pa:ss" gives user "admin" and password "pa:ss".
        // A login without a colon fails.
        val colon = login.indexOf(':').takeIf { it >= 0 } ?: return false
        return settings.verifyLogin(login.substring(0, colon), login.substring(colon + 1))
    }

    /** A string field of a JSON body; a missing one is blank. */
    private fun field(body: String, name: String) = readFields(body)(name) ?: ""

    private fun readBody(session: IHTTPSession): String {
        // A missing or non-numeric Content-Length counts as 0, so nothing is read and the body is
        // empty.
        val length = session.headers["content-length"]?.trim()?.toIntOrNull() ?: 0
        // readFully blocks until that many bytes arrive; if the stream ends early it throws, and
        // serve() answers 500.
        return String(ByteArray(length).also { java.io.DataInputStream(session.inputStream).readFully(it) }, Charsets.UTF_8)
    }

    /** Fields of a JSON object body. */
    private fun readFields(text: String): (String) -> String? {
        // A body that is an array, a scalar or invalid JSON gives null here, so every lookup
        // returns null.
        val body = runCatching { JsonParser.parseString(text) }.getOrNull() as? JsonObject
        // Nested objects, arrays and JSON null give null; numbers and booleans come back as text,
        // for example true as "true".
        return { name -> body?.get(name)?.takeIf { it.isJsonPrimitive }?.asString }
    }

    // ---- Helpers ----

    private fun isJsonContainer(text: String): Boolean {
        // The prefix test spares a parse for plain strings; "[x" passes it but fails to parse, so
        // it is still sent as a JSON string.
        val trimmed = text.trim()
        if (!(trimmed.startsWith("{") || trimmed.startsWith("["))) return false
        return runCatching { JsonParser.parseString(trimmed) }.getOrNull()?.let { it.isJsonObject || it.isJsonArray } == true
    }

    /**
     * A null value is serialised as the JSON text null.
     */
    private fun json(status: Response.IStatus, value: Any?): Response =
        newFixedLengthResponse(status, MIME_JSON, gson.toJson(value))

    private fun notFound() = json(Response.Status.NOT_FOUND, mapOf("ok" to false, "message" to "not found"))

    private fun notAllowed() = json(Response.Status.METHOD_NOT_ALLOWED, mapOf("ok" to false, "message" to "method not allowed"))
}
