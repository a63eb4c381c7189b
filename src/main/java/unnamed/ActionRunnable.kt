/*
 * Bundles many small deferred tasks into one Runnable. run() switches on kind, casts target and
 * argument to the types that branch expects, and performs one action, such as finishing a guarded
 * task, posting a player update, swapping a video surface, running a tunnel process, or checking
 * for an app update. The caller picks kind and must pass a target and argument of matching types,
 * because each branch casts with a plain cast and a mismatch throws ClassCastException. The class
 * keeps no mutable state, so each run works only on the objects it was built with. Branches 8, 13
 * and 16 do network or process work and block the calling thread while they run.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.util.Log
import android.view.Surface
import android.view.View
import androidx.activity.ComponentActivity
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import com.draravik.signage.BootReceiver
import com.draravik.signage.MainActivity
import com.draravik.signage.R
import com.draravik.signage.RemoteTunnelService
import com.draravik.signage.SignageSettings
import com.draravik.signage.UpdateManager
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayDeque
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/** Runnable that performs one of several deferred actions, selected by [kind]. */
class ActionRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {

    /**
     * Dispatches on kind. Any value outside 0 to 18 falls through to the else branch, which tags
     * views.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // afterRun sits in a finally block, so it runs even when the wrapped task throws.
                // The exception still propagates to the caller after afterRun returns.
                val outer = target as GuardedExecutor
                val inner = argument as Runnable
                try {
                    inner.run()
                } finally {
                    outer.afterRun()
                }
            }
            1 -> {
                val holder = target as ComponentHolder
                val lock = argument as LockToken
                // Waits until no other thread holds the lock.
                synchronized(lock) { }
                // Once the lock is free, the branch reports event 1013 with an EventCode(27)
                // payload, stamped with the event time of the current period.
                val component = holder.component
                val level = Constants.level
                val collector = component.player.analytics
                collector.dispatch(collector.eventTime(collector.periods.current as ItemRef), 1013, EventCode(27))
            }
            2 -> {
                val context = target as Context
                val pendingResult = argument as BroadcastReceiver.PendingResult
                // The finally block finishes the broadcast's PendingResult even when startActivity
                // throws, so the receiver's asynchronous result is released in both outcomes.
                try {
                    context.startActivity(
                        Intent(context, MainActivity::class.java).apply {
                            // NEW_TASK is required to start an activity from a non-activity
                            // context. SINGLE_TOP combined with CLEAR_TOP reuses an existing
                            // MainActivity instead of stacking a new copy on top of it.
                            addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                        }
                    )
                } finally {
                    pendingResult.finish()
                }
            }
            3 -> {
                val componentActivity = target as ComponentActivity
                val menuProvider = argument as androidx.activity.b
                // Registers the argument with the activity through addObserverForBackInvoker and
                // does nothing else.
                componentActivity.addObserverForBackInvoker(menuProvider)
            }
            // Shows the "invalid format" error with the expected pattern and an example date.
            4 -> {
                val watcher = target as com.google.android.material.datepicker.g
                val format = argument as String
                val layout = watcher.c
                val dateFormat = watcher.f
                val context = layout.context
                val text = context.getString(R.string.mtrl_picker_invalid_format)
                // Spaces in the pattern, and later in the example date, become non-breaking spaces
                // so the error text cannot wrap in the middle of a pattern or a date.
                val text2 = String.format(context.getString(R.string.mtrl_picker_invalid_format_use),
                        format.replace(
                                ' ', '\u00a0'))
                val s = String.format(context.getString(R.string.mtrl_picker_invalid_format_example),
                        dateFormat.format(Date(CalendarUtils.now().timeInMillis)).replace(
                                ' ', '\u00a0'))
                // The three messages go on separate lines of the layout's error text before a() is
                // called on the watcher.
                layout.error = text + "\n" + text2 + "\n" + s
                watcher.a()
            }
            5 -> {
                val extractorOutputBridge = target as Bridge
                val outputFrame = argument as Frame
                val holder = (extractorOutputBridge.owner as PlayerOwner).componentHolder
                val handler = holder.handler
                // The frame is posted as a HandlerTask with code 2. If the holder has no handler,
                // the frame is dropped silently.
                if (handler != null) {
                    handler.post(HandlerTask(holder, outputFrame, 2))
                }
            }
            6 -> {
                val runnableQueue = target as RunnableQueue
                val runnable = argument as Runnable
                // drain() runs on this thread right after a successful offer. If offer reports
                // failure, an IllegalStateException is thrown and nothing is drained.
                if ((runnableQueue.queue as ArrayDeque<Runnable>).offer(runnable)) {
                    runnableQueue.drain()
                } else {
                    throw IllegalStateException("cannot enqueue any more runnables")
                }
            }
            7 -> {
                val player = target as BackgroundPlayer
                val update = argument as PositionUpdate
                // Subtracts the acknowledged operations from the pending count. For example, 3
                // pending minus 2 acknowledged leaves 1, and the timeline and playback info are
                // applied only once the count reaches 0.
                val i = player.pendingOperationAcks - update.operationAcks
                player.pendingOperationAcks = i
                // Discontinuity and change reasons are recorded even while acks are still
                // outstanding, so a later update that brings the count to zero still reports them.
                if (update.hasDiscontinuity) {
                    player.pendingDiscontinuityReason = update.discontinuityReason
                    player.pendingDiscontinuity = true
                }
                if (update.hasChangeReason) {
                    player.pendingChangeReason = update.changeReason
                }
                if (i == 0) {
                    val timeline = update.info.timeline
                    // When the player's timeline goes from non-empty to empty, the masking index
                    // and position are reset to -1 and 0.
                    if (!player.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        player.maskingIndex = -1
                        player.maskingPosition = 0L
                    }
                    if (!timeline.isEmpty()) {
                        // Each sub-timeline is assigned to the entry at the same index. checkState
                        // is given the condition that both lists have the same size.
                        val timelines = (timeline as SinglePeriodTimeline).timelines.asList()
                        ApkStore.checkState(timelines.size == player.entries.size)
                        for (index in timelines.indices) {
                            (player.entries[index] as SourceEntry).timeline = timelines[index] as Timeline
                        }
                    }
                    // j starts at the sentinel -9223372036854775807L and keeps that value unless a
                    // discontinuity with a real change is found.
                    var j = -9223372036854775807L
                    var discontinuity = false
                    if (player.pendingDiscontinuity) {
                        // A pending discontinuity counts only if the period id or the start
                        // position actually differs from the current playback info.
                        discontinuity = update.info.periodId != player.playbackInfo.periodId ||
                            update.info.startPosition != player.playbackInfo.position
                        if (discontinuity) {
                            // For a non-ad period in a non-empty timeline, the start position is
                            // shifted by the period's offset. For example, start 2000 with offset
                            // 500 gives j = 2500. Otherwise the raw start position is used.
                            if (!timeline.isEmpty() && !update.info.periodId.isAd()) {
                                val periodId = update.info.periodId
                                val startPosition = update.info.startPosition
                                val period = player.period
                                timeline.getPeriod(periodId.uid, period)
                                j = startPosition + period.offset
                            } else {
                                j = update.info.startPosition
                            }
                        }
                    }
                    // The pending flag is cleared before the new info is pushed, whether or not a
                    // discontinuity was reported.
                    player.pendingDiscontinuity = false
                    player.updatePlaybackInfo(
                        update.info, 1, player.pendingChangeReason,
                        discontinuity, player.pendingDiscontinuityReason, j,
                        -1, false
                    )
                }
            }
            8 -> {
                val fleetPairing = target as FleetPairing
                val domain = argument as String
                try {
                    // The pending flag is cleared only when the console accepts the leave (a 2xx
                    // answer). A failure or a rejection leaves it set.
                    if (FleetPairing.httpRequest(
                        "https://console.example/device/leave-group", "POST",
                        fleetPairing.json.toJson(mapOf("domain" to domain))
                    ) != null) fleetPairing.settings.setLeaveGroupPending(false)
                } catch (e: Exception) {
                    // Only the message is logged and the exception is swallowed, so the
                    // leave-group pending flag stays set.
                    ErrorLog.log("leave-group failed (will retry): ",
                            e.message, "FleetPairing")
                }
            }
            9 -> {
                val overlayTextView = target as OverlayTextView
                val activity = argument as MainActivity
                // Redraws the overlay now and schedules its relayoutTask on the activity's main
                // handler one second later.
                overlayTextView.invalidate()
                activity.mainHandler.postDelayed(overlayTextView.relayoutTask, 1000L)
            }
            10 -> {
                val activity = target as MainActivity
                val leaderDomain = argument as String
                activity.bringAppToFront()
                activity.showToast("Following $leaderDomain. Switch this device to Leader in Settings to load media from USB.",
                    1)
            }
            11 -> {
                // Hands a fresh snapshot of the source to the Consumer passed as argument.
                val source = target as PlaybackInfoSource
                (argument as Consumer).accept(source.snapshot())
            }
            12 -> {
                val mediaSourceHolder = target as MediaSourceHolder
                val player = argument as MediaSource
                var playbackState: MediaSource = player
                // When headers are present, the given source is replaced by an UnsetPeriod built
                // with the sentinel -9223372036854775807L.
                if (mediaSourceHolder.headers != null) {
                    playbackState = UnsetPeriod(-9223372036854775807L)
                }
                mediaSourceHolder.activeSource = playbackState
                // Applies when the new source reports the sentinel duration but the holder already
                // holds a real one. The active source is then wrapped in an OffsetTimeline
                // together with the holder.
                if (player.duration() == -9223372036854775807L && mediaSourceHolder.duration != -9223372036854775807L) {
                    mediaSourceHolder.activeSource = OffsetTimeline(mediaSourceHolder, mediaSourceHolder.activeSource)
                }
                // The duration is read back from the active source after any wrapping, so it
                // reflects the OffsetTimeline when one was applied.
                mediaSourceHolder.duration = mediaSourceHolder.activeSource.duration()
                // The source counts as live only when there is no length and the source reports
                // the sentinel duration. dataType is then 7, otherwise 1.
                val unbounded = !mediaSourceHolder.hasLength && player.duration() == -9223372036854775807L
                mediaSourceHolder.live = unbounded
                mediaSourceHolder.dataType = if (unbounded) 7 else 1
                mediaSourceHolder.listener.onSourceInfoRefreshed(mediaSourceHolder.duration, player.isSeekable(), mediaSourceHolder.live)
                // Loading is started only while prepared is still false.
                if (!mediaSourceHolder.prepared) {
                    mediaSourceHolder.startLoading()
                }
            }
            // Runs the bundled tunnel binary and restarts it after a pause until stopped.
            13 -> {
                val remoteTunnelService = target as RemoteTunnelService
                val token = argument as String
                val applicationInfo = remoteTunnelService.applicationInfo
                // The binary is looked up in the app's native library directory, so it must be
                // packaged as a .so for the device ABI. If the file is missing, an error is logged
                // and the branch returns without running anything.
                val binary = ErrorLog.concat(applicationInfo.nativeLibraryDir,
                        "/libcloudflared.so")
                if (!File(binary).exists()) {
                    Log.e("RemoteTunnelService", "No cloudflared binary bundled for this device's ABI")
                } else {
                    // Each pass sets the status to connecting, runs the process until it exits,
                    // and then sets the status to error or stopped. After error it sleeps 5
                    // seconds and retries. After stopped, the loop condition ends the loop.
                    while (!remoteTunnelService.stopRequested) {
                        RemoteTunnelService.status = "connecting"
                        try {
                            // Merging stderr into stdout lets one reader log all the output and
                            // keeps the process from stalling on an error pipe nobody reads.
                            val process = ProcessBuilder(binary, "tunnel", "run", "--dns-resolver-addrs",
                                    "1.1.1.1:53", "--dns-resolver-addrs",
                                    "8.8.8.8:53", "--token",
                                    token)
                                    .redirectErrorStream(true).start()
                            // The running process is stored on the service while this thread stays
                            // blocked reading its output.
                            remoteTunnelService.tunnelProcess = process
                            val reader = InputStreamReader(process.inputStream,
                                    Charsets.UTF_8)
                            // forEachLine returns when the output stream ends, which normally
                            // happens when the process exits. waitFor then collects that exit.
                            BufferedReader(reader, DEFAULT_BUFFER_SIZE).forEachLine { Log.i("RemoteTunnelService", it) }
                            process.waitFor()
                        } catch (e: Exception) {
                            Log.e("RemoteTunnelService", "cloudflared process error", e)
                        }
                        RemoteTunnelService.status = if (remoteTunnelService.stopRequested) "stopped" else "error"
                        if (remoteTunnelService.stopRequested) {
                            continue
                        }
                        // The 5-second pause stops a failing process from being restarted in a
                        // tight loop.
                        Thread.sleep(5000L)
                    }
                }
            }
            14 -> {
                val menuSettingsWidget = target as DeviceAdmin
                menuSettingsWidget.applyTypeface(argument as Typeface)
            }
            // Swaps in the new surface, notifies listeners, then releases the old one.
            15 -> {
                val sphericalGLSurfaceView = target as SphericalGLSurfaceView
                val newSurfaceTexture = argument as SurfaceTexture
                // The old texture and surface are captured before the fields are replaced, so they
                // can be released after the components have switched.
                val surfaceTexture = sphericalGLSurfaceView.r
                val surface = sphericalGLSurfaceView.s
                val newSurface = Surface(newSurfaceTexture)
                sphericalGLSurfaceView.r = newSurfaceTexture
                sphericalGLSurfaceView.s = newSurface
                // Iterating a CopyOnWriteArrayList walks a snapshot, so components added or
                // removed during the loop do not disturb it.
                for (component in sphericalGLSurfaceView.c as CopyOnWriteArrayList<ServiceComponent>) {
                    component.player.setSurface(newSurface)
                }
                // Either old object may be null. Each is released only when present.
                if (surfaceTexture != null) {
                    surfaceTexture.release()
                }
                if (surface != null) {
                    surface.release()
                }
            }
            // Fetches the latest release info and hands it on when a version code is present.
            16 -> {
                val mainActivity = target as MainActivity
                val signageSettings = argument as SignageSettings
                try {
                    // Both timeouts are 8 seconds, so an unreachable server cannot stall the check
                    // for long.
                    val connection = URL(Endpoints.resolve("https://console.example/update")).openConnection() as HttpURLConnection
                    connection.connectTimeout = 8000
                    connection.readTimeout = 8000
                    val info = try {
                        // Only a 2xx response body is read, and any other code yields null, which
                        // ends the check quietly. The finally block disconnects whether reading
                        // succeeds or throws.
                        if (connection.responseCode in 200..<300) BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).readText()
                        else null
                    } finally {
                        connection.disconnect()
                    }
                    if (info != null) {
                        // Gson turns JSON numbers into Double when parsing into a plain Map, so
                        // latestVersionCode is read as a Double and truncated. For example, 42.0
                        // becomes 42. A missing or non-numeric value skips the update.
                        val map = com.google.gson.Gson().fromJson(info,
                            Map::class.java) as Map<String, Any?>
                        val versionCode = (map["latestVersionCode"] as? Double)?.toInt()
                        if (versionCode != null) {
                            // The remaining fields use safe casts and become null when absent or
                            // of another type. handleUpdate receives them as they are.
                            val versionName = map["latestVersionName"] as? String
                            val url = map["latestApkUrl"] as? String
                            val latestApkSha256 = map["latestApkSha256"] as? String
                            UpdateManager.handleUpdate(mainActivity,
                                    signageSettings, versionCode, versionName, url,
                                    latestApkSha256)
                        }
                    }
                } catch (e: Exception) {
                    // Any failure, including an unreachable host or malformed JSON, is logged and
                    // swallowed.
                    ErrorLog.log("boot-time update check failed: ", e.message, "UpdateManager")
                }
            }
            17 -> {
                val componentHolder = target as ComponentHolder
                val playerConfig = argument as PlayerConfig
                val component = componentHolder.component
                val level = Constants.level
                val player = component.player
                // The config is stored on the player before listeners get event 25, so a listener
                // that reads the player sees the new value.
                player.playerConfig = playerConfig
                player.listeners.sendEvent(25, ConfigListener(playerConfig))
            }
            18 -> {
                val componentHolder = target as ComponentHolder
                val eventId = argument as LockToken
                // Waits until no other thread holds the lock.
                synchronized(eventId) { }
                val component = componentHolder.component
                val level = Constants.level
                val collector = component.player.analytics
                // The event time is computed once. It is used both as the dispatch time and inside
                // the ListenerEvent, which also carries the lock token and code 3.
                val eventTime = collector.eventTime(collector.periods.current as ItemRef)
                collector.dispatch(eventTime, 1020, ListenerEvent(eventTime, eventId, 3))
            }
            else -> {
                val viewTagger = target as ViewTagger
                val array = argument as Array<View>
                // A tag id of -1 disables that step. System.nanoTime() is read separately for each
                // view, so views tagged in one pass can get slightly different start values.
                if (viewTagger.startTagId != -1) {
                    for (view in array) {
                        view.setTag(viewTagger.startTagId, System.nanoTime())
                    }
                }
                // The clear step sets the second tag to null on every view in the array, after any
                // start tags have been written.
                if (viewTagger.clearTagId != -1) {
                    for (j in array.indices) {
                        array[j].setTag(viewTagger.clearTagId, null)
                    }
                }
            }
        }
    }
}
