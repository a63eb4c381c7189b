/*
 * Runs one full-screen player. onCreate builds the settings and store objects and a rotated black
 * container with fallback text, takes a screen wake lock, starts the web server and the role's
 * network services, then loads content. Content flows from reloadContent through LocalMediaLoader
 * to rebuildZonesAndPlay, which lays out one PlaybackZone per layout zone. A Follower pulls
 * settings, config and media from its target Leader and follows the Leader's clock through
 * clockOffsetMs and playlistEpoch. Zones, overlays, watermark, licence screen, pairing code and
 * menus all share rotationContainer, so the order in which views are added decides what covers
 * what.
 */
package com.draravik.signage

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ActivityTask
import unnamed.BackgroundPlayer
import unnamed.DriftState
import unnamed.EspProvisioner
import unnamed.FleetPairing
import unnamed.LayoutRepository
import unnamed.LicenseKeyAction
import unnamed.MainActivityTask
import unnamed.OverlayTextView
import unnamed.PlaybackZone
import unnamed.PlaylistStore
import unnamed.Task
import unnamed.PlaybackParameters
import unnamed.WifiSetupAction

/**
 * The player: plays the media folder in the zones of the active layout, serves it as a Leader or
 * mirrors a Leader as a Follower, and hosts the on-device screens.
 */
class MainActivity : Activity() {

    // ---- Settings, stores, services ----
    lateinit var signageSettings: SignageSettings
    lateinit var layoutManager: LayoutRepository
    lateinit var playlistManager: PlaylistStore
    lateinit var syncManager: SyncManager
    lateinit var fleetPairing: FleetPairing
    lateinit var espProvisioner: EspProvisioner
    lateinit var meshHealthCheckRunnable: MeshHealthCheckTask
    /**
     * Main-looper handler used to get back to the UI thread from sync callbacks; onDestroy clears
     * every callback and message on it in one call.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /** The activity's own coroutine scope, cancelled in onDestroy. */
    val scope = MainScope()
    /**
     * Null when the server failed to start on port 8080; every use goes through ?. for that
     * reason.
     */
    var webServer: SignageWebServer? = null
    /**
     * Set only after startRoleServices returns; onDestroy tears down services only when it is
     * true.
     */
    var servicesStarted = false
    var wakeLock: PowerManager.WakeLock? = null
    var pendingRunnable: Runnable? = null
    var repeatingRunnable: Runnable? = null
    var delayedRunnable: Runnable? = null

    // ---- Media and playback ----
    val videoExtensions: Set<String> = setOf("mp4", "m4v", "mkv", "webm", "3gp", "mov", "mp3", "m4a", "aac", "wav", "ogg")
    /** Every extension the storage scan keeps: images, videos and audio. */
    val mediaExtensions: Set<String> = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp") + videoExtensions
    /**
     * Used when neither the playlist item nor a probed length gives a duration, for example an
     * image with no item duration.
     */
    val basicModeDefaultDuration = 10_000L
    /** Probed video durations keyed "name:size". */
    val probedDurations = mutableMapOf<String, Long>()
    val zonePlayers = ArrayList<PlaybackZone>()
    /**
     * Each rebuildZonesAndPlay call bumps this and passes the new value along, so successive
     * rebuilds carry distinct, increasing generation numbers.
     */
    var rebuildGeneration = 0
    /**
     * Same scheme for reloadContent: each load is handed a higher id than the one before.
     */
    var loadRequestId = 0
    /** Duration in ms of each file of the current rebuild, served as /api/durations. */
    var fileDurations: Map<String, Long> = emptyMap()
    /** The media files of the last scan. */
    var mediaFiles: List<File> = emptyList()
    /** At most this many zones hold a pre-rolled player. */
    val maxPrerollingZones = 2
    /** A remainder at or below this counts as finished. */
    val tickMs = 300L
    /** Drift at or above this gets a hard seek. */
    val hardSeekDriftMs = 1_000L
    /** No drift correction this close to the end of a file. */
    val endOfFileWindowMs = 1_500L
    /**
     * Looping player for the layout's background sound; null when none is configured or when
     * creating it failed.
     */
    var bgSound: MediaPlayer? = null
    private var bgSoundFile: File? = null
    /**
     * The zone list the current frames were built from; buildZoneViews compares against it to keep
     * the players of an unchanged layout.
     */
    private var zoneLayoutKey: List<LayoutZone?>? = null
    private val zoneFrames = ArrayList<FrameLayout>()
    private val overlayViews = ArrayList<OverlayTextView>()

    // ---- Clock and epoch ----
    @JvmField var playlistEpoch = 0L
    /** Offset in ms of the Leader's clock from this device's clock. */
    var clockOffsetMs = 0.0
    /**
     * Coroutine following a Leader's clock; together with clockLeaderIp it lets
     * startClockDiscipline skip a restart for the same Leader.
     */
    private var clockJob: Job? = null
    private var clockLeaderIp: String? = null
    private var resyncJob: Job? = null

    // ---- Sync ----
    /** Durations from the Leader's /api/durations, keyed by file name. */
    @JvmField var leaderDurations: Map<String, Long> = emptyMap()
    /** Time of the last real sync from the Leader; 0 means never. */
    @JvmField var lastActivityTime = 0L
    @JvmField var reachableLeaderIp: String? = null
    /** Period of the mesh health check. */
    @JvmField var meshHealthCheckPeriodMs = 30_000L
    var syncHost: String? = null

    // ---- Overlays ----
    val overlayTokenFormatters: Map<String, (Long) -> String> = mapOf(
        "{{TIME}}" to { t -> SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(t)) },
        "{{DATE}}" to { t -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(t)) },
        "{{DATETIME}}" to { t -> SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(t)) },
    )

    // ---- Views and licence UI ----
    lateinit var rotationContainer: FrameLayout
    lateinit var fallbackView: TextView
    lateinit var trialWatermarkView: TextView
    /**
     * Non-null while the expiry screen is up; showLicenseOverlay checks it so a second overlay is
     * never stacked.
     */
    var licenseOverlay: View? = null
    var exitOverlay: View? = null
    /** True once the edge panel has been built. */
    var isForeground = false
    var idleTask: Runnable? = null
    /** Period of the licence refresh. */
    val refreshIntervalMs = 60 * 60 * 1000L
    private var edgePanel: View? = null
    private var modal: View? = null
    private var pairingCodeView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        signageSettings = SignageSettings(this)
        layoutManager = LayoutRepository(this)
        playlistManager = PlaylistStore(this)
        val storage = getStorageDir()
        syncManager = SyncManager(this, storage, ActivityTask(this, 12))
        fleetPairing = FleetPairing(this, signageSettings, ActivityTask(this, 26))
        espProvisioner = EspProvisioner(this)
        meshHealthCheckRunnable = MeshHealthCheckTask(this)

        rotationContainer = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // Playback and every on-device screen live inside this container, so the configured
        // rotation turns all of them together.
        rotationContainer.rotation = signageSettings.rotation.toFloat()
        fallbackView = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 28f; gravity = Gravity.CENTER
        }
        trialWatermarkView = TextView(this).apply {
            setTextColor(Color.argb(160, 255, 255, 255)); textSize = 18f
        }
        setContentView(rotationContainer)
        // Added first, so the fallback text stays below the licence overlay and the screens.
        rotationContainer.addView(fallbackView)

        // If the wake lock cannot be obtained, for example because creating it throws, the error
        // is logged and playback continues without it.
        try {
            // SCREEN_BRIGHT keeps the display fully on and ACQUIRE_CAUSES_WAKEUP turns it on when
            // acquired. There is no timeout, so the lock stays held until onDestroy releases it.
            wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "signage:player")
                .also { it.acquire() }
        } catch (e: Exception) {
            Log.w(TAG, "Wake lock unavailable: ${e.message}")
        }

        ActivityTask(this, 0).invoke()
        // Services start before the first content load, so the web server and, on a Follower, the
        // first sync from the Leader are already under way when playback is built.
        startRoleServices()
        // Stays false if startRoleServices throws, so onDestroy then skips the service teardown.
        servicesStarted = true
        reloadContent()
        Thread(unnamed.ActionRunnable(16, this, signageSettings)).start()
        fleetPairing.startPairing({ MainActivityTask(this, 3).invoke() }, { MainActivityTask(this, 4).invoke() },
            { MainActivityTask(this, 5).invoke() })
        // Starts the periodic group sync; groupSyncTask re-posts itself every groupSyncIntervalMs
        // until onDestroy removes all callbacks.
        mainHandler.post(groupSyncTask)
    }

    override fun onDestroy() {
        // Teardown runs only if onCreate got as far as starting services; the activity scope below
        // is cancelled either way.
        if (servicesStarted) {
            try { webServer?.stop() } catch (_: Exception) { }
            // Both run on the SyncManager's scope, which outlives the activity; cancelled before
            // their sockets close so the resync loop ends instead of spinning on the closed socket.
            resyncJob?.cancel(); clockJob?.cancel()
            syncManager.stopServices()
            // Pulls and downloads in flight end with the activity.
            syncManager.coroutineScope.cancel()
            zonePlayers.forEach { it.stop() }
            bgSound?.release(); bgSound = null
            // Released only if held, because releasing a wake lock that is not held throws.
            wakeLock?.takeIf { it.isHeld }?.release()
            // A null token removes every pending callback and message, which also ends the
            // self-reposting group sync and mesh health check.
            mainHandler.removeCallbacksAndMessages(null)
        }
        scope.cancel()
        super.onDestroy()
    }

    /** Starts the web server and the Leader's or the Follower's network services. */
    private fun startRoleServices() {
        // Followers serve too, so a mesh peer can relay through them.
        webServer = SignageWebServer(
            8080, getStorageDir(), layoutManager, playlistManager, signageSettings,
            screenSize = MainActivityTask(this, 7), durations = MainActivityTask(this, 8),
            callbacks = mapOf(
                "/api/epoch" to MainActivityTask(this, 6), "/api/time" to MainActivityTask(this, 9),
                "/api/esp/ssids" to MainActivityTask(this, 10), "/api/reload" to MainActivityTask(this, 11),
                "/api/sync" to MainActivityTask(this, 14), "/api/peers" to ActivityTask(this, 23),
                "/api/wifi/ssid" to ActivityTask(this, 24), "/api/device" to ActivityTask(this, 25),
                "/api/license/refresh" to ActivityTask(this, 26), "/api/group/leave" to ActivityTask(this, 27)),
            wifiSetup = WifiSetupAction(this), espRtcSync = EspRtcSyncHandler(this),
        )
        try {
            // Started as a daemon (the true flag) with NanoHTTPD's default socket read timeout; a
            // port already in use ends up in the catch.
            webServer?.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
            Log.i(TAG, "Web server listening on 8080")
        } catch (e: Exception) {
            Log.w(TAG, "Web server could not start on 8080: ${e.message}")
            // Nulled so later code never stops or queries a server that never listened.
            webServer = null
        }
        // A Leader advertises itself, broadcasts, answers clock sync and takes its stored epoch. A
        // Follower instead listens for resync requests, schedules the mesh health check and syncs
        // from its target Leader at once.
        if (signageSettings.isLeader) {
            syncManager.registerLeaderService()
            syncManager.startPeriodicBroadcasting()
            syncManager.startClockSyncServer(MainActivityTask(this, 13))
            playlistEpoch = signageSettings.playlistEpoch
        } else {
            // Runs on the SyncManager's scope, not the activity's, so onDestroy cancels resyncJob
            // itself; the listener's callback hops to the main thread before starting a sync.
            resyncJob = syncManager.coroutineScope.launch {
                runResyncListener(syncManager) { mainHandler.post { syncFromTargetLeader() } }
            }
            mainHandler.postDelayed(meshHealthCheckRunnable, meshHealthCheckPeriodMs)
            ActivityTask(this, -1).invoke()
            syncFromTargetLeader()
        }
        // Both roles join the peer mesh under the same device id that the licence checks use.
        syncManager.startPeerMesh(meshDeviceId(), MainActivityTask(this, 15))
    }

    private fun meshDeviceId(): String = LicenseManager.getDeviceId(this)

    fun getStorageDir(): File = ActivityTask(this, 28).invoke() as File

    // ---------------- Content ----------------

    fun reloadContent() {
        // Each call gets a fresh, higher id, passed to the loader as its generation.
        val generation = ++loadRequestId
        val notify = signageSettings.isLeader
        // A Follower leaves out files that do not match the Leader's manifest (e.g. still downloading).
        val expected = if (notify) null else syncManager.lastManifest
        // The folder scan runs on the IO dispatcher so the main thread keeps drawing.
        scope.launch(Dispatchers.IO) {
            LocalMediaLoader(this@MainActivity, expected, generation, {}, false, notify).run()
        }
    }

    /**
     * The member delegates to the top-level function of the same name, passing the activity and
     * the newly bumped generation; the work starts on IO.
     */
    fun rebuildZonesAndPlay(files: List<File>, onDone: () -> Unit, forceRestart: Boolean) {
        val generation = ++rebuildGeneration
        scope.launch(Dispatchers.IO) {
            com.draravik.signage.rebuildZonesAndPlay(this@MainActivity, files, generation, onDone, forceRestart)
        }
    }

    fun probeDurations(files: List<File>): Map<String, Long> = DurationProbe(this, files).run()

    /** Basic mode plays the Basic_Playlist, or every file in name order while it has no items. */
    fun buildBasicModeItems(fileByName: Map<String, File>, durations: Map<String, Long>): List<BasicModeItem> {
        // The device-wide mute applies to every item, and an item's own mute can only add to it,
        // never turn it off.
        val muted = signageSettings.basicModeMuted
        val basic = playlistManager.loadPlaylists().find { it.name == "Basic_Playlist" }
        // With no Basic_Playlist, or one without items, every scanned file plays in name order for
        // its probed length or 10 s. Example: a.jpg with no probe and b.mp4 probed at 42 000 ms
        // give items of 10 000 and 42 000 ms.
        if (basic == null || basic.items.isEmpty()) {
            return fileByName.values.sortedBy { it.name }.map { file ->
                BasicModeItem(file = file, durationMs = durations[file.name] ?: basicModeDefaultDuration, muted = muted)
            }
        }
        // Items whose file is not among the scanned files are dropped, so the play order can be
        // shorter than the playlist.
        return basic.items.mapNotNull { item ->
            val file = fileByName[item.fileName] ?: return@mapNotNull null
            // Video and audio always take the probed length even when the item sets one; other
            // files use item.durationMs first. Example: an item duration of 5 000 with a probe of
            // 30 000 plays 30 000 for clip.mp4 but 5 000 for photo.png.
            val isVideo = file.extension.lowercase() in videoExtensions
            BasicModeItem(
                file = file,
                durationMs = if (isVideo) durations[file.name] ?: basicModeDefaultDuration
                    else item.durationMs ?: durations[file.name] ?: basicModeDefaultDuration,
                fitMode = item.fitMode,
                muted = muted || item.muted,
                volumeGain = item.volumeGain,
            )
        }
    }

    /** A Leader starts a new epoch whenever the set of media files changes. */
    fun setLeaderEpochIfContentChanged(files: List<File>) {
        // Name and size per file, joined in list order: reordering, renaming or a size change all
        // count as new content, while an edit that keeps the size does not. Example: a.jpg of 100
        // bytes and b.mp4 of 200 give "a.jpg:100|b.mp4:200".
        val fingerprint = files.joinToString("|") { "${it.name}:${it.length()}" }
        // An epoch of 0 means none was ever set, so the first call always sets one even when the
        // fingerprint already matches.
        if (fingerprint != signageSettings.playlistFingerprint || signageSettings.playlistEpoch == 0L) {
            signageSettings.playlistFingerprint = fingerprint
            signageSettings.playlistEpoch = System.currentTimeMillis()
        }
        // The in-memory copy is the value startClockDiscipline compares a Leader's epoch against.
        playlistEpoch = signageSettings.playlistEpoch
    }

    /**
     * Overlays are redone through a full rebuild without a forced restart; buildZoneViews keeps
     * the players when the zone list has not changed.
     */
    fun updateOverlays(files: List<File>) = rebuildZonesAndPlay(files, {}, false)

    /** Builds one frame and one zone player per zone; an unchanged zone set keeps its players. */
    fun buildZoneViews(zones: List<LayoutZone?>) {
        // Relies on LayoutZone equality: an equal list with one player per zone returns early, so
        // media that is playing is not interrupted.
        if (zones == zoneLayoutKey && zonePlayers.size == zones.size) return
        // Otherwise every old player is stopped and every old frame removed before new ones are
        // made, so nothing from the previous layout stays attached.
        zonePlayers.forEach { it.stop() }
        zonePlayers.clear()
        zoneFrames.forEach { rotationContainer.removeView(it) }
        zoneFrames.clear()
        zoneLayoutKey = zones
        for ((index, zone) in zones.withIndex()) {
            val frame = FrameLayout(this)
            // Inserted at positions 0 to n−1, so the zone frames sit below every view added to the
            // container earlier, the fallback text among them, with zone 0 lowest.
            rotationContainer.addView(frame, index, placement(zone?.xPct, zone?.yPct, zone?.wPct, zone?.hPct))
            zoneFrames.add(frame)
            zonePlayers.add(PlaybackZone(this, frame))
        }
    }

    /** Layout params for a box given in percent of the screen; nulls mean the whole screen. */
    private fun placement(xPct: Double?, yPct: Double?, wPct: Double?, hPct: Double?): FrameLayout.LayoutParams {
        // If any of the four values is missing, the box is the whole screen.
        if (xPct == null || yPct == null || wPct == null || hPct == null) {
            return FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val metrics = resources.displayMetrics
        // Percent of the display's pixel size, truncated. Example: on 1920×1080, x=50, y=0, w=50,
        // h=100 gives a 960×1080 box with left margin 960 and top margin 0.
        return FrameLayout.LayoutParams((metrics.widthPixels * wPct / 100).toInt(), (metrics.heightPixels * hPct / 100).toInt()).apply {
            leftMargin = (metrics.widthPixels * xPct / 100).toInt()
            topMargin = (metrics.heightPixels * yPct / 100).toInt()
        }
    }

    /**
     * A zone counts as active only while it holds at least one item.
     */
    fun hasActiveZonePlayer(): Boolean = zonePlayers.any { it.items.isNotEmpty() }

    fun updateFallbackViewText(isBasicModeEmptyLeader: Boolean) {
        fallbackView.text = if (isBasicModeEmptyLeader) "Basic mode: add media to Basic_Playlist to start playback"
            else "No media to play. Add images or videos to ${getStorageDir().name}."
    }

    // ---------------- Overlays ----------------

    fun buildOverlayViews(overlays: List<OverlayConfig>) {
        // Each old overlay stops scrolling before it is detached, then the list is emptied, so a
        // rebuild never leaves two copies on screen.
        overlayViews.forEach { it.stopScrolling(); rotationContainer.removeView(it) }
        overlayViews.clear()
        // Added in zIndex order, so a higher zIndex is drawn above a lower one; equal values keep
        // their given order because sortedBy is stable.
        for (config in overlays.sortedBy { it.zIndex }) {
            val view = OverlayTextView(this, this, config)
            rotationContainer.addView(view, placement(config.xPct, config.yPct, config.wPct, config.hPct))
            overlayViews.add(view)
            view.animating = true
            Choreographer.getInstance().postFrameCallback(view.frameCallback)
            // Scrolling overlays also get their relayout task once, 1 s after being added.
            if (view.scrolling) mainHandler.postDelayed(view.relayoutTask, 1000L)
        }
    }

    /**
     * Color.parseColor throws on null or on a string it cannot read; either way the fallback is
     * returned, and buildStyledText passes white.
     */
    fun safeParseColor(color: String?, fallback: Int): Int =
        try { Color.parseColor(color) } catch (_: Exception) { fallback }

    /** The overlay's runs as one styled text, with time tokens filled in from the synced clock. */
    fun buildStyledText(config: OverlayConfig): SpannableStringBuilder {
        val out = SpannableStringBuilder()
        // One timestamp for the whole text, so time tokens in different runs show the same moment.
        val now = getSyncedTime()
        for (run in config.runs) {
            var text = run.text
            // Every token is replaced in every run, and each formatter builds a new
            // SimpleDateFormat per call. Example: a run "Now {{TIME}}" at synced 14:05:09 becomes
            // "Now 14:05:09".
            for ((token, format) in overlayTokenFormatters) text = text.replace(token, format(now))
            val start = out.length
            out.append(text)
            val end = out.length
            // A run that ends up empty adds no spans, so spans never cover zero characters.
            if (end == start) continue
            out.setSpan(ForegroundColorSpan(safeParseColor(run.color, Color.WHITE)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The true flag reads the size as density-independent pixels; fontSizeSp is truncated
            // to a whole number first, so 17.9 becomes 17.
            out.setSpan(AbsoluteSizeSpan(run.fontSizeSp.toInt(), true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.setSpan(TypefaceSpan(run.fontFamily), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Bold and italic combine into one StyleSpan, since BOLD or ITALIC equals BOLD_ITALIC.
            val style = (if (run.bold) Typeface.BOLD else 0) or (if (run.italic) Typeface.ITALIC else 0)
            if (style != 0) out.setSpan(StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (run.strikethrough) out.setSpan(StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return out
    }

    // ---------------- Background sound ----------------

    fun refreshBackgroundSound(cfg: BackgroundSoundConfig?, filesByName: Map<String, File>) {
        // No config, no file name, or a name that is not among the scanned files: the sound stops
        // and its player is released.
        val file = cfg?.fileName?.let { filesByName[it] }
        if (file == null) {
            bgSound?.release(); bgSound = null; bgSoundFile = null
            return
        }
        // Clamped to the 0..1 range that MediaPlayer.setVolume takes; for example, 1.5 plays at
        // 1.0 and −0.2 is silent.
        val gain = cfg.volumeGain.coerceIn(0f, 1f)
        // A new player is made only when the file changed or there is none; otherwise just the
        // volume is set, so the loop keeps its position across rebuilds.
        if (file != bgSoundFile || bgSound == null) {
            bgSound?.release()
            bgSoundFile = file
            bgSound = try {
                MediaPlayer().apply {
                    setDataSource(file.absolutePath)
                    isLooping = true
                    // prepareAsync returns at once, and playback starts from the prepared
                    // callback.
                    setOnPreparedListener { it.start() }
                    prepareAsync()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Background sound ${file.name} failed: ${e.message}")
                // bgSoundFile stays set to the failed file while bgSound is null, so the next call
                // tries to create the player again.
                null
            }
            Log.i(TAG, "Background sound: ${file.name} looped at gain $gain")
        }
        bgSound?.setVolume(gain, gain)
    }

    // ---------------- Clock ----------------

    fun adjustForLeaderClock(localMs: Long): Long = localMs + clockOffsetMs.toLong()

    /**
     * Local time plus clockOffsetMs truncated to whole ms. On a Leader, or before any offset
     * arrives, the offset is 0 and this is plain wall time.
     */
    fun getSyncedTime(now: Long = System.currentTimeMillis()): Long = adjustForLeaderClock(now)

    /** Gradual drift correction: nudges the playback speed instead of seeking. */
    fun disciplineClock(player: Any?, driftMs: Long, state: DriftState) {
        val now = System.currentTimeMillis()
        // The first call has no previous time, so it adds nothing to the integral.
        val dt = if (state.lastTimeMs == 0L) 0.0 else (now - state.lastTimeMs) / 1000.0
        // Drift times elapsed seconds is accumulated and held to ±5 000, so a long stretch of
        // drift cannot grow it without bound.
        state.integral = (state.integral + driftMs * dt).coerceIn(-5_000.0, 5_000.0)
        state.lastError = driftMs.toDouble()
        state.lastTimeMs = now
        // Proportional plus integral terms around 1.0, held to 0.95–1.05. Example: 400 ms drift
        // with integral 1 000 gives 1 + 0.02 + 0.005 = 1.025; 2 000 ms drift would give 1.1 and is
        // capped at 1.05.
        val speed = (1.0 + driftMs / 20_000.0 + state.integral / 200_000.0).coerceIn(0.95, 1.05)
        (player as? BackgroundPlayer)?.setPlaybackParameters(PlaybackParameters(speed.toFloat()))
    }

    /** Follows the Leader's clock: offsets arrive on Main with the Leader's playlist epoch. */
    private fun startClockDiscipline(leaderIp: String) {
        // A running job for the same Leader is kept; a different Leader or a finished job is
        // cancelled and replaced.
        if (clockJob?.isActive == true && clockLeaderIp == leaderIp) return
        clockJob?.cancel()
        clockLeaderIp = leaderIp
        // Launched on the SyncManager's scope against the Leader's ping port; onDestroy cancels
        // clockJob before closing that scope's services.
        clockJob = syncManager.coroutineScope.launch {
            runClockDiscipline(syncManager, leaderIp, syncManager.pingPort, 2_000L) { offset, masterEpoch ->
                // The discipline's offset is this device's clock minus the Leader's.
                clockOffsetMs = -offset
                // An epoch of 0 from the Leader is ignored. Only a new non-zero epoch is adopted,
                // and only zones that hold items jump to it.
                if (masterEpoch > 0L && masterEpoch != playlistEpoch) {
                    playlistEpoch = masterEpoch
                    zonePlayers.forEach { if (it.items.isNotEmpty()) it.advanceToEpoch() }
                }
                Log.i(TAG, "Clock offset to Leader $leaderIp: ${clockOffsetMs.toLong()} ms, epoch $masterEpoch")
            }
        }
    }

    // ---------------- Follower sync ----------------

    fun syncFromTargetLeader() {
        val ip = signageSettings.targetLeaderIp
        // A Leader never syncs from anyone, and a Follower with no target does nothing.
        if (signageSettings.isLeader || ip.isBlank()) return
        syncFromLeader(ip, true)
    }

    /** Mirrors the Leader's mode, then its layouts and playlists, then its media. */
    fun syncFromLeader(leaderIp: String, showSyncedToast: Boolean = false, onComplete: Task? = null,
                       skipTimestamp: Boolean = false, suppressRefresh: Boolean = false) {
        // Strips slashes, such as the leading one InetAddress.toString produces, and surrounding
        // spaces, leaving a bare address.
        val ip = leaderIp.replace("/", "").trim()
        scope.launch(Dispatchers.IO) {
            // Both pulls run one after the other in this one IO coroutine, so the config pull
            // starts only after the settings pull returns.
            pullSettingsFromLeader(ip, this@MainActivity)
            syncManager.pullConfigFromLeader(ip,
                LeaderConfigPullCallback(onComplete, this@MainActivity, ip, showSyncedToast, skipTimestamp, suppressRefresh))
        }
    }

    fun fetchLeaderDurationsThen(ip: String, then: () -> Any?) {
        // The fetch runs on IO, and then is wrapped so that its return value is discarded.
        scope.launch(Dispatchers.IO) { LeaderDurationsFetcher(ip, this@MainActivity) { then() }.run() }
    }

    /** After a sync attempt: keep following the target Leader's clock. */
    fun resumePendingLeaderConnect() {
        // Slashes are stripped the same way as in syncFromLeader, so both paths follow the same
        // address.
        val ip = signageSettings.targetLeaderIp.replace("/", "").trim()
        if (!signageSettings.isLeader && ip.isNotEmpty()) startClockDiscipline(ip)
    }

    /** NSD found another Leader: a Follower without a target takes it. */
    fun evaluateLeaderInsert(hostUrl: String, clientId: String) {
        val ip = hostUrl.substringAfter("://").substringBefore(":")
        mainHandler.post {
            Log.i(TAG, "Leader offered by discovery: $hostUrl (client $clientId)")
            // Runs on the main thread. A Follower that already has a target keeps it, so discovery
            // only fills an empty target and never switches Leaders.
            if (!signageSettings.isLeader && signageSettings.targetLeaderIp.isBlank()) {
                signageSettings.targetLeaderIp = ip
                syncFromTargetLeader()
            }
        }
    }

    // ---------------- Licence ----------------

    fun applyLicenseState() {
        val state = LicenseManager.currentLicense
        // Only EXPIRED shows the overlay; a trial plays normally and shows the watermark.
        if (state.status == LicenseManager.LicenseState.EXPIRED) showLicenseOverlay() else {
            licenseOverlay?.let { rotationContainer.removeView(it) }; licenseOverlay = null
            exitOverlay?.let { rotationContainer.removeView(it) }; exitOverlay = null
        }
        // The edge panel is built on the first licensed evaluation only; isForeground stays true
        // afterwards.
        if (LicenseManager.isLicensed() && !isForeground) {
            isForeground = true
            buildEdgePanel()
        }
        updateTrialWatermark()
    }

    private fun showLicenseOverlay() {
        // Returns at once while an overlay is already up, so repeated expired evaluations do not
        // stack screens.
        if (licenseOverlay != null) return
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setBackgroundColor(Color.argb(230, 20, 20, 20))
        }
        val title = TextView(this).apply { text = "Trial expired. Enter your license key."; setTextColor(Color.WHITE); textSize = 22f }
        val keyInput = EditText(this).apply { hint = "License key"; setTextColor(Color.WHITE); setHintTextColor(Color.GRAY) }
        val errorText = TextView(this).apply { setTextColor(Color.rgb(255, 120, 120)); visibility = View.GONE }
        val activate = Button(this).apply { text = "Activate" }
        box.addView(title); box.addView(keyInput); box.addView(errorText); box.addView(activate)
        activate.setOnClickListener { LicenseKeyAction(keyInput, errorText, this, rotationContainer).invoke() }
        licenseOverlay = box
        rotationContainer.addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The exit button is a separate top-right view added after the box, so it stays reachable
        // above the full-screen overlay.
        val exit = Button(this).apply { text = "Exit"; setOnClickListener { ActivityTask(this@MainActivity, 11).invoke() } }
        exitOverlay = exit
        rotationContainer.addView(exit, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    fun trialWatermarkInitialized(): Boolean = ::trialWatermarkView.isInitialized

    fun updateWatermarkLayout() {
        trialWatermarkView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply { setMargins(24, 24, 24, 24) }
        trialWatermarkView.bringToFront()
    }

    fun updateTrialWatermark() {
        val state = LicenseManager.currentLicense
        if (LicenseManager.isLicensed()) {
            trialWatermarkView.visibility = View.GONE
            return
        }
        // Rounds up to whole days by adding 86 399 999 before dividing. Example: 1 ms left shows 1
        // day and exactly 2 days shows 2; EXPIRED's 0 prints UNLICENSED instead.
        val days = (state.remainingMs + 86_399_999L) / 86_400_000L
        trialWatermarkView.text = if (state.status == LicenseManager.LicenseState.TRIAL) "TRIAL - $days day(s) left" else "UNLICENSED"
        trialWatermarkView.visibility = View.VISIBLE
        // Added to the container on first use only, with its layout params set right after.
        if (trialWatermarkView.parent == null) {
            rotationContainer.addView(trialWatermarkView)
            updateWatermarkLayout()
        }
        // Pinned above everything, the licence overlay included.
        trialWatermarkView.bringToFront()
    }

    // ---------------- Pairing ----------------

    fun currentPairingCode(): String? = signageSettings.pairingCode.takeIf { it.isNotBlank() }

    /** Shows the current pairing code, or hides it once there is none. */
    fun showPairingCode() {
        val code = currentPairingCode()
        // Any earlier code view is removed first, so repeated calls never stack and a call with no
        // code clears it.
        pairingCodeView?.let { rotationContainer.removeView(it) }
        pairingCodeView = null
        // Nothing is shown without a code or once the device holds a remote token.
        if (code == null || signageSettings.remoteToken.isNotBlank()) return
        pairingCodeView = TextView(this).apply {
            text = "Pairing code: $code"; textSize = 30f; setTextColor(Color.WHITE); setBackgroundColor(Color.argb(200, 0, 0, 0))
        }
        rotationContainer.addView(pairingCodeView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        Log.i(TAG, "Pairing code shown: $code")
    }

    /** Period of the group sync while paired. */
    val groupSyncIntervalMs = 60_000L

    /** While paired, the group sync (PairingTask kind 1) runs on its own thread, then again after [groupSyncIntervalMs]. */
    val groupSyncTask: Runnable = object : Runnable {
        override fun run() {
            val domain = signageSettings.remoteDomain
            // With no remote domain nothing starts, but the task still re-posts, so syncing begins
            // within one period of a domain being set.
            if (domain.isNotBlank()) {
                // A new thread is started on each tick, independent of any earlier one still
                // running.
                Thread(unnamed.PairingTask(fleetPairing, domain, { fleetPairing.onLicenseActivated() }, ::pullGroupPush, 1)).start()
            }
            mainHandler.postDelayed(this, groupSyncIntervalMs)
        }
    }

    /** A newer group push: pulls layouts and playlists, then media, from its source device, else from its peers. */
    fun pullGroupPush(sourceDomain: String, peers: List<Map<String, Any?>>, version: Long) {
        // Peer entries without a non-blank string domain are skipped.
        val peerDomains = peers.mapNotNull { (it["domain"] as? String)?.takeIf { d -> d.isNotBlank() } }
        // Sources are tried with the push's source first, then its peers, with duplicates removed;
        // source A with peers [B, A] gives [A, B].
        @Suppress("UNCHECKED_CAST")
        syncManager.pullConfigFrom(0, layoutManager, playlistManager,
            FleetConfigPullCallback(this, sourceDomain, peerDomains, version) as (Boolean, Boolean) -> Unit,
            (listOf(sourceDomain) + peerDomains).distinct())
    }

    // ---------------- ESP panel ----------------

    /** Readies Wi-Fi for provisioning the panel: a scan lists its access point. */
    fun prepareEspSetup() {
        // startScan returning false is ignored; only an exception is logged.
        try {
            (applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager).startScan()
        } catch (e: Exception) {
            Log.w(TAG, "Wi-Fi scan failed: ${e.message}")
        }
    }

    // ---------------- Screens ----------------

    fun buildEdgePanel() {
        // Built once; hideEdgePanel and returnToPlayback only toggle its visibility afterwards.
        if (edgePanel != null) return
        val button = Button(this).apply { text = "Menu"; alpha = 0.6f; setOnClickListener { ActivityTask(this@MainActivity, 3).invoke() } }
        edgePanel = button
        rotationContainer.addView(button, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START))
    }

    fun hideEdgePanel() {
        edgePanel?.visibility = View.GONE
    }

    fun showMenu() {
        // Each row runs ActivityTask with its kind number, and the trailing Unit makes each lambda
        // fit () -> Unit.
        showModal("Menu", listOf(
            "Media" to 7, "Playlists" to 8, "Layouts" to 10, "Device info" to 18,
            "Unpair" to 19, "Install update" to 20, "Return to playback" to 21, "Exit" to 11,
        ).map { (label, kind) -> label to { ActivityTask(this, kind).invoke(); Unit } })
    }

    fun showMediaManager() {
        // Directories and files ending in .part are left out; a folder that cannot be listed shows
        // an empty list.
        val files = getStorageDir().listFiles()?.filter { it.isFile && !it.name.endsWith(".part") }?.sortedBy { it.name }.orEmpty()
        showModal("Media (${files.size})", files.map { file ->
            "Delete ${file.name} (${file.length()} bytes)" to {
                // After the file is deleted, playlist items naming it are dropped, content reloads
                // and the screen is rebuilt to show the new count.
                file.delete()
                playlistManager.removeItemsByFileName(file.name)
                reloadContent()
                showMediaManager()
            }
        })
    }

    fun showPlaylists() {
        showModal("Playlists", playlistManager.loadPlaylists().map { p ->
            "${p.name}: ${p.items.joinToString { it.fileName }}" to { }
        })
    }

    fun showLayouts() {
        // The active layout's row gets a leading asterisk; choosing a row activates that layout,
        // reloads and redraws the list.
        val activeId = layoutManager.getActiveLayout()?.id
        showModal("Layouts", layoutManager.getLayouts().map { layout ->
            (if (layout.id == activeId) "* " else "") + "${layout.name} (${layout.zones.size} zones)" to {
                layoutManager.setActiveLayout(layout.id)
                reloadContent()
                showLayouts()
            }
        })
    }

    fun showDeviceInfo() {
        @Suppress("UNCHECKED_CAST")
        val info = ActivityTask(this, 25).invoke() as Map<String, Any?>
        // Null values show as a dash; the rows do nothing when pressed.
        showModal("Device info", info.map { (k, v) -> "$k: ${v ?: "-"}" to { } })
    }

    private fun showModal(title: String, rows: List<Pair<String, () -> Unit>>) {
        // Only one modal at a time: the previous one is removed before the new one is built.
        dismissModal()
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.argb(235, 30, 30, 30)) }
        list.addView(TextView(this).apply { text = title; textSize = 24f; setTextColor(Color.WHITE) })
        for ((label, action) in rows) {
            list.addView(Button(this).apply { text = label; setOnClickListener { action() } })
        }
        list.addView(Button(this).apply { text = "Close"; setOnClickListener { dismissModal() } })
        // Wrapped in a ScrollView so rows beyond the screen height stay reachable.
        val scroll = ScrollView(this).apply { addView(list) }
        modal = scroll
        rotationContainer.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun dismissModal() {
        modal?.let { rotationContainer.removeView(it) }
        modal = null
    }

    fun returnToPlayback() {
        dismissModal()
        edgePanel?.visibility = View.VISIBLE
    }

    fun bringAppToFront() {
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a second one,
        // and NEW_TASK lets the call start the activity as a new task if needed.
        startActivity(android.content.Intent(this, MainActivity::class.java)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun showToast(text: String, length: Int) {
        Log.i(TAG, "Toast: $text")
        Toast.makeText(this, text, length).show()
    }

    companion object {
        private const val TAG = "MainActivity"

        @JvmField val initialFlag = 0

        /** This device's first IPv4 address that is not loopback, or "" when it has none. */
        @JvmStatic
        fun getLocalIpAddress(): String = try {
            // Only interfaces that are up and not loopback count; the first address that passes
            // Ipv4Filter wins, in the order the platform lists them.
            NetworkInterface.getNetworkInterfaces().toList().filter { !it.isLoopback && it.isUp }
                .flatMap { it.inetAddresses.toList() }.firstOrNull(Ipv4Filter)?.hostAddress ?: ""
        } catch (_: Exception) {
            ""
        }

        /** A mesh-relay sync: it neither counts as Leader contact nor relays again. */
        @JvmStatic
        fun syncFromLeader(activity: MainActivity, leaderIp: String, showSyncedToast: Boolean, onComplete: Task?, mask: Int) =
            activity.syncFromLeader(leaderIp, showSyncedToast, onComplete, skipTimestamp = true, suppressRefresh = true)
    }
}
