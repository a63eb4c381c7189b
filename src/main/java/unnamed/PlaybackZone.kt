/*
 * Plays one zone's playlist of images and videos on four stacked full-screen views, alternating
 * between an A and a B slot so each new item fades in over the one on screen. advanceToEpoch maps
 * the leader-adjusted clock onto the cycle of item durations to choose the next item and seek
 * offset, and playItemAt hands it to playImage or playVideo. Those post their follow-up runnables
 * on the activity's main handler under handlerToken. While a video plays, correctDrift either
 * hard-seeks it or passes small drift to the activity's clock discipline. preRollItem warms a
 * paused player in the idle slot for playVideo to reuse, and stop cancels everything posted under
 * the token and releases all players.
 */
package unnamed

import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.draravik.signage.BasicModeItem
import com.draravik.signage.FitMode
import com.draravik.signage.MainActivity
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * The layout is only used in init to receive the four slot views; it is not kept as a field.
 */
class PlaybackZone(@JvmField val activity: MainActivity, layout: FrameLayout) {
    /**
     * Both image slots start invisible with centre-crop; playImage sets the scale type again for
     * each item from its fit mode.
     */
    @JvmField val imageSlotA: ImageView = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.INVISIBLE }
    @JvmField val imageSlotB: ImageView = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; visibility = View.INVISIBLE }
    // Two stacked video slots so we can cross-fade between whole videos.
    @JvmField val videoSlotA: PlayerSlotView = run {
        val view = PlayerSlotView(activity).apply { visibility = View.INVISIBLE }
        // Zoom is only the starting resize mode; playVideo resets it for every item, using FIT for
        // LETTERBOX.
        view.playerView.resizeMode = RESIZE_MODE_ZOOM
        view
    }
    @JvmField val videoSlotB: PlayerSlotView = run {
        val view = PlayerSlotView(activity).apply { visibility = View.INVISIBLE }
        view.playerView.resizeMode = RESIZE_MODE_ZOOM
        view
    }
    // Short per-instance tag used in the sync diagnostics logs.
    @JvmField val zoneId: String = run {
        // Keeps at most the last four hex digits of the identity hash, so "1a2b3c4d" gives "3c4d"
        // and a shorter string is kept whole.
        val raw = Integer.toHexString(System.identityHashCode(this))
        raw.substring(raw.length - minOf(4, raw.length))
    }
    /**
     * Every postDelayed in this class passes this token, so stop's
     * removeCallbacksAndMessages(handlerToken) cancels all of this zone's pending work and leaves
     * other zones' callbacks alone.
     */
    @JvmField val handlerToken: Any = Any()

    /**
     * advanceToEpoch and correctDrift walk these durations in list order to find which item covers
     * a given offset in the cycle.
     */
    @JvmField val items = ArrayList<BasicModeItem>()
    /**
     * Set by playItemAt before it dispatches; advanceToEpoch reads it as the item that just
     * played, and correctDrift uses it to check it is correcting the item the epoch expects.
     */
    @JvmField var currentIndex = 0
    @JvmField var cycleDurationMs = 0L
    /**
     * Cancelled and cleared at the start of every playImage and playVideo, so only the latest
     * video's pending action stays live.
     */
    @JvmField var pendingPlay: LicenseKeyAction? = null
    @JvmField var imageTask: DelayedRunnableAdvance? = null
    /**
     * Images and videos share this number, so the next item always goes to the other slot number
     * whatever its kind.
     */
    @JvmField var activeSlot: Int = 0 // 0 = nothing shown yet, 1 = slot A, 2 = slot B
    /**
     * Together with activeSlot this picks which of the four views getActiveView reports as on
     * screen.
     */
    @JvmField var videoActive = false
    // Minimum gap between hard drift-correcting seeks.
    @JvmField val correctionCooldownMs = 3000L
    /**
     * Wall-clock time of the last hard seek; playVideo resets it to 0 so the first correction of a
     * new video is never held back by the cooldown.
     */
    @JvmField var lastCorrectionMs = 0L

    // Absolute clock-discipline targets
    @JvmField var nextSwitchAtMs = 0L
    /**
     * playVideo and every hard seek clear integral, lastError and lastTimeMs, so disciplineClock
     * never carries history across a file change or a jump.
     */
    @JvmField val driftState = DriftState()

    /**
     * prerollPlayer, prerollFile and prerollSlot describe the one warmed player; playVideo reuses
     * it only when all three match the file and slot it is about to use.
     */
    @JvmField var prerollPlayer: BackgroundPlayer? = null
    @JvmField var prerollFile: File? = null
    @JvmField var prerollSlot = 0
    /**
     * Holds the scheduled pre-roll runnable so it can be removed from the handler when a pre-roll
     * is consumed or released.
     */
    @JvmField var pendingSwitch: Runnable? = null
    /**
     * Pre-roll is scheduled this long before the current item ends, but never sooner than 500 ms
     * after scheduling.
     */
    @JvmField val prerollLeadMs = 3_000L

    /**
     * Used both as the length of crossFade and as how far before the end of a video the pre-fade
     * is posted.
     */
    @JvmField val fadeDurationMs = 800L

    init {
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Image slots are added first, so the video slots draw above them in the FrameLayout.
        layout.addView(imageSlotA, lp)
        layout.addView(imageSlotB, lp)
        layout.addView(videoSlotA, lp)
        layout.addView(videoSlotB, lp)
    }

    /**
     * Example: durations 10000, 5000 and 15000 with a 30000 ms cycle and an offset of 12000: index
     * 0 covers [0,10000) and misses, index 1 covers [10000,15000) and matches, giving item 1 at
     * seek 2000. An offset matching no item leaves index 0 at seek 0.
     */
    fun advanceToEpoch() {
        val list = items
        if (list.isEmpty()) return
        val justPlayed = currentIndex
        // Default choice, wrapping from the last item to 0, used when there is no cycle length or
        // when the epoch lands in the tail of the item that just ended.
        var nextI = (justPlayed + 1) % list.size
        if (cycleDurationMs <= 0L) {
            playItemAt(nextI, 0L)
            return
        }
        val elapsedMs = System.currentTimeMillis()
        // The wall clock is converted to the leader's timeline before subtracting playlistEpoch,
        // so the cycle position is taken on that shared clock.
        val serverClockMs = activity.adjustForLeaderClock(elapsedMs)
        val position = serverClockMs - activity.playlistEpoch
        // Kotlin's % keeps the dividend's sign, so a clock before the epoch gives a negative
        // offset: -4000 % 30000 is -4000, and the next line turns it into 26000.
        val offsetMs = position % cycleDurationMs
        val neededMs = if (offsetMs < 0) offsetMs + cycleDurationMs else offsetMs
        var targetIndex = 0
        var epochSeekMs = 0L
        var acc = 0L
        for ((index, candidate) in list.withIndex()) {
            if (neededMs >= acc && neededMs < acc + candidate.durationMs) {
                targetIndex = index
                epochSeekMs = neededMs - acc
                break
            }
            acc += candidate.durationMs
        }

        // If the epoch still points at the item that just ended and only a sliver of it
        // remains, move on to the next item from its start instead.
        val seekPosMs: Long
        // Example: item 1 of 5000 ms just ended, the epoch says item 1 at 4950 and tickMs is 100;
        // the 50 ms left is within one tick, so item 2 plays from 0. Any other result jumps to the
        // epoch's item, which can skip or repeat items.
        if (targetIndex == justPlayed && list[targetIndex].durationMs - epochSeekMs <= activity.tickMs) {
            seekPosMs = 0L
        } else {
            seekPosMs = epochSeekMs
            nextI = targetIndex
        }

        Log.i("SYNCDIAG", "advance zone=${zoneId} just=${justPlayed} epochIdx=${targetIndex} epochSeek=${epochSeekMs} off=$neededMs total=${cycleDurationMs} -> play=${nextI} seek=${seekPosMs}")
        playItemAt(nextI, seekPosMs)
    }

    fun correctDrift() {
        // activeSlot 1 picks slot A; any other value picks slot B.
        val slot = if (activeSlot == 1) videoSlotA else videoSlotB
        val current = slot.player ?: return
        val player = current as BackgroundPlayer
        // Positions are only compared once the player reports the ready state.
        if (player.playbackState != STATE_READY) return
        // Without a cycle length there is no epoch position to correct towards (as in advanceToEpoch).
        if (cycleDurationMs <= 0L) return
        val elapsedMs = System.currentTimeMillis()
        val serverClockMs = activity.adjustForLeaderClock(elapsedMs)
        val position = serverClockMs - activity.playlistEpoch
        val offsetMs = position % cycleDurationMs
        var normalizedOffset = offsetMs
        if (offsetMs < 0) normalizedOffset += cycleDurationMs
        var acc = 0L
        for ((index, candidate) in items.withIndex()) {
            if (normalizedOffset >= acc && normalizedOffset < acc + candidate.durationMs) {
                // When the epoch has moved on to another item, this method leaves the player
                // alone.
                if (index != currentIndex) return // let advanceToEpoch() handle it
                val expectedPosMs = normalizedOffset - acc
                // Positive drift means the player is behind the epoch; for example an expected
                // 12000 against a player position of 11200 gives 800.
                val driftMs = expectedPosMs - player.currentPosition
                // Measured from the player's own position, so a negative value means the player
                // has run past the item's declared length.
                val remainingMs = candidate.durationMs - player.currentPosition
                // Drift at or beyond activity.hardSeekDriftMs gets a hard seek. Smaller drift is
                // passed to disciplineClock() below.
                if (abs(driftMs) >= activity.hardSeekDriftMs) {
                    // Nearing end-of-file? then do NOT correct; let advanceToEpoch() handle the next file.
                    if (remainingMs in 0L..activity.endOfFileWindowMs) return
                    // Rolling cooldown
                    if (elapsedMs - lastCorrectionMs < correctionCooldownMs) return
                    // The stamp is taken before seeking, so any further hard seek waits at least
                    // correctionCooldownMs of wall time.
                    lastCorrectionMs = elapsedMs
                    // Reset controller history
                    driftState.integral = 0.0
                    driftState.lastError = 0.0
                    driftState.lastTimeMs = 0L

                    // Restore the default setting before the hard seek
                    player.setPlaybackParameters(PlaybackParameters(1f))
                    val clampedPosMs = expectedPosMs.coerceAtLeast(0)
                    player.seekTo(SEEK_IN_CURRENT_ITEM, clampedPosMs)
                    return
                }
                // Only drift below the hard-seek limit reaches here; the unwrapped player and
                // shared driftState go to the activity's controller.
                activity.disciplineClock(current, driftMs, driftState)
                return
            }
            acc += candidate.durationMs
        }
    }

    fun playItemAt(index: Int, seekMs: Long) {
        // An index out of range returns before currentIndex changes.
        val item = items.getOrNull(index) ?: return
        val fitMode = item.fitMode
        val durationMs = item.durationMs
        val file = item.file
        currentIndex = index
        // The extension is lowercased before the lookup, so "MP4" and "mp4" are treated the same;
        // anything not in videoExtensions is shown as an image.
        if (file.extension.lowercase() in activity.videoExtensions) {
            Log.i("SYNCDIAG", "playItemAt zone=${zoneId} idx=$index VIDEO file='${file.name}' seek=$seekMs dur=$durationMs")
            playVideo(file, fitMode, durationMs, seekMs, item.muted, item.volumeGain)
        } else {
            Log.i("SYNCDIAG", "playItemAt zone=${zoneId} idx=$index IMAGE file='${file.name}' seek=$seekMs dur=$durationMs")
            playImage(file, fitMode, durationMs, seekMs)
        }
    }

    private fun playImage(file: File, fitMode: FitMode, durationMs: Long, seekMs: Long) {
        // Example: an 8000 ms image entered 3000 ms in stays 5000 ms; a seek past its length gives
        // 0, so the advance is posted immediately.
        val remainingMs = (durationMs - seekMs).coerceAtLeast(0)

        // Cancels whatever the previous video left in pendingPlay before this image takes over.
        pendingPlay?.cancel(); pendingPlay = null
        imageTask = null
        // activeSlot 0 or 2 gives image slot A, and 1 gives B; activeSlot is set to match at the
        // end of the method.
        val inactive = activeSlot != 1
        val incimg = if (inactive) imageSlotA else imageSlotB
        // Captured before activeSlot changes, so it is still the view currently on screen.
        val outgoing = getActiveView()
        incimg.scaleType = if (fitMode == FitMode.LETTERBOX)
            ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        // Starts fully transparent so crossFade can animate it up to 1.
        incimg.alpha = 0f
        incimg.visibility = View.VISIBLE
        try {
            incimg.setImageURI(Uri.fromFile(file))
        } catch (e: Exception) {
            // On a load failure the slot is hidden, activeSlot is left unchanged and an advance is
            // posted with no delay.
            incimg.visibility = View.INVISIBLE
            activity.mainHandler.postDelayed(DelayedRunnableAdvance(this, 0), handlerToken, 0L)
            return
        }
        // A one-item playlist has no next item to crossfade into: cut instead of fading.
        if (items.size == 1) {
            incimg.alpha = 1f
            outgoing?.let { view ->
                view.visibility = View.INVISIBLE
                // With no fade, an outgoing video's player is released and unbound straight away.
                if (view is PlayerSlotView) {
                    view.player?.let { (it as BackgroundPlayer).release() }
                    view.player = null
                }
            }
        } else {
            crossFade(outgoing, incimg)
        }
        activeSlot = if (inactive) 1 else 2
        videoActive = false

        val delayedRunnable = DelayedRunnableAdvance(this, 1)
        imageTask = delayedRunnable
        // Records the wall-clock time at which the posted advance is due.
        nextSwitchAtMs = System.currentTimeMillis() + remainingMs
        activity.mainHandler.postDelayed(delayedRunnable, handlerToken, remainingMs)

        // Preroll: if the NEXT item is a video, warm a player so it starts
        // instantly at the transition. Only meaningful for >1 item playlists.
        if (items.size > 1) {
            // Wraps past the last item to index 0.
            val nextItem = items.getOrNull((currentIndex + 1) % items.size)
            if (nextItem != null && nextItem.file.extension.lowercase() in activity.videoExtensions) {
                // The opposite of the activeSlot just set, which is the slot preRollItem expects
                // to be asked for.
                val nextSlot = if (activeSlot != 1) 1 else 2
                // Example: 10000 ms left starts the pre-roll at 7000 ms; 2000 ms left starts it at
                // the 500 ms floor.
                val startPrerollAt = (remainingMs - prerollLeadMs).coerceAtLeast(500)
                val preRoll = DelayedRunnablePreRoll(this, nextItem, nextSlot, 0)
                pendingSwitch = preRoll

                activity.mainHandler.postDelayed(preRoll, handlerToken, startPrerollAt)
            }
        }
    }

    private fun playVideo(file: File, fitMode: FitMode, durationMs: Long, seekMs: Long, muted: Boolean, volume: Float) {
        val remainingMs = (durationMs - seekMs).coerceAtLeast(0)

        pendingPlay?.cancel(); pendingPlay = null
        imageTask = null
        // A new video resets the hard-seek cooldown and the controller history so the previous
        // file's state does not carry over.
        lastCorrectionMs = 0L
        driftState.integral = 0.0
        driftState.lastError = 0.0
        driftState.lastTimeMs = 0L

        // Cross-fade to a DIFFERENT physical slot than the one currently on screen.
        val useSlot = if (activeSlot != 1) 1 else 2
        val incomingSlot = if (useSlot == 1) videoSlotA else videoSlotB
        val outgoingView = getActiveView()   // slot currently showing (may be null on first play)

        Log.i("SYNCDIAG", "playVideo zone=${zoneId} file='${file.name}' seek=$seekMs useSlot=$useSlot reused=${prerollPlayer != null && prerollFile == file && prerollSlot == useSlot} (preHas=${prerollPlayer != null} preFileMatch=${prerollFile == file} preSlot=$prerollSlot)")

        // Consume the pre-roll if it was warmed for this exact file and slot.
        val preroll: BackgroundPlayer? = if (prerollPlayer != null && prerollFile == file && prerollSlot == useSlot) {
            prerollPlayer
        } else null
        if (preroll != null) {
            // Clearing the fields hands ownership to this play, so a later releasePendingPlayer
            // cannot release the player now on screen.
            pendingSwitch?.let { activity.mainHandler.removeCallbacks(it) }
            pendingSwitch = null
            prerollPlayer = null
            prerollFile   = null
        } else {
            // No usable preroll; release and clear any leftover warmed player.
            releasePendingPlayer()
        }
        incomingSlot.playerView.resizeMode = when (fitMode) {
            FitMode.LETTERBOX -> RESIZE_MODE_FIT
            else -> RESIZE_MODE_ZOOM
        }
        if (preroll == null) {
            // Only release if we're not taking a preroll
            val existingPlayer = incomingSlot.player
            // The incoming slot can still hold the player from the item shown two plays ago; it is
            // released before a new one is bound.
            if (existingPlayer != null) {
                (existingPlayer as BackgroundPlayer).release()
                incomingSlot.player = null
            }
        }
        // Made visible at zero alpha; the fade-in starts only once the video reports ready.
        incomingSlot.alpha = 0f
        incomingSlot.visibility = View.VISIBLE
        val player: BackgroundPlayer = if (preroll != null) {
            // The warmed player is seeked only for a non-zero offset and set to play; its media
            // source and prepare were done in preRollItem.
            if (seekMs > 0) preroll.seekTo(SEEK_IN_CURRENT_ITEM, seekMs)
            preroll.setPlayWhenReady(true)
            preroll
        } else {
            // Cold path: build, set the source, seek before prepare, then prepare.
            PlayerBuilder(activity, PlayerConfig(activity).apply {
                decoderMode = 1
            }).build().also { p ->
                p.setAudioAttributes(AudioConfig.DEFAULT)
                p.setMediaSource(MediaSourceFactory.create(Uri.fromFile(file)))
                if (seekMs > 0) p.seekTo(SEEK_IN_CURRENT_ITEM, seekMs)
                p.prepare()
            }
        }

        // Bind the player to the slot so it renders to its surface.
        if (incomingSlot.player !== player) {
            incomingSlot.player = player
        }
        // Apply the configured volume for a standard item.
        player.setVolumeLevel(if (muted) 0f else Volumes.toLevel(volume))
        // Set for both paths; a pre-rolled player was held with play-when-ready false until now.
        player.setPlayWhenReady(true)
        if (preroll != null) {
            Log.d("MainActivity", "Reused pre-rolled player for ${file.name} -- should start with near-zero decode latency")
        }
        // One flag per play shared by the watchdog, the first-frame timeout, the listener and
        // pendingPlay, so whichever starts the fade first blocks the rest.
        val hasFadeStarted = Ref.BooleanRef()
        val nextSwitchFlag = Ref.BooleanRef()
        val firstClearFailsafeMs = 5000L
        // Watchdog posted for the remaining duration + 1 s.
        val watchdog = DelayedRunnableWatchdog(file, player, incomingSlot, this, hasFadeStarted, 1)
        // This first watchdog uses the item's declared remaining time; onPrerollReady reposts it
        // from the player's actual duration.
        activity.mainHandler.postDelayed(watchdog, handlerToken, remainingMs + 1000L)

        // Shorter failsafe in case the first frame does not arrive quickly.
        val firstClearDelayMs = firstClearFailsafeMs.coerceAtMost(remainingMs + 1000)
        val firstClearTimeout = FirstClearTimeout(
            file,
            firstClearDelayMs,
            activity,
            watchdog,
            player,
            incomingSlot,
            this,
            hasFadeStarted
        )

        activity.mainHandler.postDelayed(firstClearTimeout, handlerToken, firstClearDelayMs)
        // Stored so the next playImage or playVideo can cancel this play's pending work.
        pendingPlay = LicenseKeyAction(hasFadeStarted, activity, watchdog, firstClearTimeout)
        // Set by onPrerollReady when it takes over from the first-frame timeout; checked on entry
        // so later calls do nothing.
        val firstClearTimeoutRemoved = Ref.BooleanRef()
        val listener = PlaybackStateListener(
            firstClearTimeoutRemoved,
            hasFadeStarted,
            activity,
            firstClearTimeout,
            player,
            remainingMs,
            durationMs,
            file,
            watchdog,
            this,
            outgoingView,
            incomingSlot,
            useSlot,
            nextSwitchFlag,
            preroll
        )
        // Added after play is requested; a cold player reaches the ready state later and the
        // listener sees that change.
        player.listeners.add(listener)

        // A pre-rolled player may already be READY, in which case the listener will
        // not report that state again; start the fade right away.
        if (preroll != null) {
            // Only a pre-rolled player with no seek that is already ready gets the fade started
            // synchronously.
            if (seekMs == 0L && player.playbackState == STATE_READY) {
                onPrerollReady(
                    firstClearTimeoutRemoved, hasFadeStarted,
                    activity, firstClearTimeout, player, remainingMs, durationMs, file,
                    watchdog, this@PlaybackZone, outgoingView, incomingSlot,
                    useSlot, nextSwitchFlag
                )
            }
            // Posted for every reused pre-roll as a second chance; the flags checked in
            // onPrerollReady make sure only the first call acts.
            activity.mainHandler.postDelayed(
                DeferredRunnable(
                    firstClearTimeoutRemoved, hasFadeStarted,
                    activity, firstClearTimeout, player, remainingMs, durationMs, file,
                    watchdog, this, outgoingView, incomingSlot,
                    useSlot, nextSwitchFlag
                ),
                handlerToken,
                0L
            )
        }
    }

    /**
     * Four guards must pass (something on screen, the expected slot, an empty slot, room under the
     * zone cap) before a player is built and prepared paused.
     */
    fun preRollItem(item: BasicModeItem, slot: Int) {
        val file = item.file
        // Only warm up a player if we know which slot will be needed next
        // activeSlot records where we're coming from.
        if (activeSlot == 0) {
            Log.i("SYNCDIAG", "preRoll zone=${zoneId} SKIP activeSlot==0 file='${file.name}'")
            return   // nothing on screen yet; no incoming slot to warm
        }
        // The next item always goes to the slot opposite activeSlot, the same rule playImage and
        // playVideo use.
        val expectedSlot = if (activeSlot != 1) 1 else 2
        if (slot != expectedSlot) {
            Log.i("SYNCDIAG", "preRoll zone=${zoneId} SKIP slotMismatch target=$slot expected=$expectedSlot active=$activeSlot file='${file.name}'")
            return
        }
        // Don't clobber the currently active slot or one already warmed.
        val incomingSlot = if (slot == 1) videoSlotA else videoSlotB
        if (incomingSlot.player != null) {
            Log.i("SYNCDIAG", "preRoll zone=${zoneId} SKIP slot${slot} occupied file='${file.name}'")
            return
        }

        // Decoder-pressure guard: cap the number of zones holding a pre-rolled player.
        val livePrerolls = activity.zonePlayers
            .count { it.prerollPlayer != null }
        if (livePrerolls >= activity.maxPrerollingZones) {
            Log.d(
                "MainActivity",
                "Skipping pre-roll for ${file.name}: decoder-pressure guard " +
                "(${activity.maxPrerollingZones} zones already pre-rolling)"
            )
            return
        }

        try {
            // Build, prepare and hold paused.
            val player = PlayerBuilder(
                activity,
                PlayerConfig(activity).apply {
                    decoderMode = 1
                }
            ).build().also { p ->
                p.setAudioAttributes(AudioConfig.DEFAULT)
                p.setMediaSource(MediaSourceFactory.create(Uri.fromFile(file)))
                // Apply the item's volume up front.
                p.setVolumeLevel(if (item.muted) 0f else Volumes.toLevel(item.volumeGain))
                // Held paused; playVideo sets play-when-ready once it takes the player.
                p.setPlayWhenReady(false)
            }
            // Attach to the target slot (hidden) so the surface is pre-wired.
            incomingSlot.visibility = View.INVISIBLE

            // Bound to the hidden slot before prepare, so the player has its surface before
            // decoding starts.
            incomingSlot.player = player
            player.prepare()

            // The fields are set only after prepare returns; on an exception they stay unset and
            // playVideo builds a player from scratch.
            prerollPlayer = player
            prerollFile = file
            prerollSlot = slot

            Log.i("SYNCDIAG", "preRoll zone=${zoneId} OK warmed slot${slot} file='${file.name}'")
        } catch (e: Exception) {
            Log.w("MainActivity", "Pre-roll for ${file.name} failed, will fall back to a cold start: ${e.message}")
        }
    }

    fun crossFade(outgoing: View?, incoming: View) {
        // Both animations run for fadeDurationMs; a null outgoing view on first play means only
        // the fade-in runs.
        incoming.animate().alpha(1f).setDuration(fadeDurationMs).start()
        outgoing?.animate()
            ?.alpha(0f)
            ?.setDuration(fadeDurationMs)
            ?.withEndAction { outgoing.visibility = View.INVISIBLE }
            ?.start()
    }

    /** Cancels a pending preroll decoder without affecting the active slot. */
    fun releasePendingPlayer() {
        pendingSwitch?.let { activity.mainHandler.removeCallbacks(it) }
        pendingSwitch = null
        val player = prerollPlayer
        if (player != null) {
            val slot = if (prerollSlot == 1) videoSlotA else videoSlotB
            // The slot is unbound only if it still holds this exact player, leaving any other
            // player bound there in place.
            if (slot.player === player) {
                slot.player = null
            }
            player.release()
        }
        // Cleared even when nothing was warmed, so this is safe to call repeatedly.
        prerollPlayer = null
        prerollFile = null
    }

    /** The view/player that is currently (or will be) on screen for this zone. */
    fun getActiveView(): View? = when {
        videoActive && activeSlot == 1 -> videoSlotA
        videoActive && activeSlot == 2 -> videoSlotB
        !videoActive && activeSlot == 1 -> imageSlotA
        !videoActive && activeSlot == 2 -> imageSlotB
        else -> null
    }

    fun stop() {
        // Pending callbacks are removed first, so no scheduled advance or fade runs against the
        // players released next.
        activity.mainHandler.removeCallbacksAndMessages(handlerToken)
        imageTask = null
        releaseAndHide()
    }

    fun releaseAndHide() {
        // Releasing the pre-roll first unbinds it from its slot, so the slot releases below do not
        // release that player a second time.
        releasePendingPlayer()
        // Release and hide both video slots fully.
        videoSlotA.player?.let {
            (it as BackgroundPlayer).release()
            videoSlotA.player = null
        }
        videoSlotB.player?.let {
            (it as BackgroundPlayer).release()
            videoSlotB.player = null
        }
        videoSlotA.visibility = View.INVISIBLE
        videoSlotB.visibility = View.INVISIBLE
        imageSlotA.visibility = View.INVISIBLE
        imageSlotB.visibility = View.INVISIBLE
    }

    companion object {
        private const val STATE_READY = 3
        private const val SEEK_IN_CURRENT_ITEM = 5
        /**
         * onPrerollReady treats a player duration equal to this or not above zero as unknown.
         */
        private const val TIME_UNSET = -9223372036854775807L
        private const val RESIZE_MODE_FIT = 0
        private const val RESIZE_MODE_ZOOM = 4

        /** Runs [action] once; later calls with the same flag do nothing. */
        @JvmStatic
        fun runOnce(flag: Ref.BooleanRef, action: ZoneAction) {
            if (flag.element) return
            // The flag is set before the action runs, so a call made again from inside the action
            // is ignored.
            flag.element = true
            action.invoke()
        }

        /** Starts the fade-in once the incoming video is ready and schedules the next pre-roll. */
        @JvmStatic
        fun onPrerollReady(
            firstClearTimeoutRemoved: Ref.BooleanRef,
            hasFadeStarted: Ref.BooleanRef,
            activity: MainActivity,
            firstClearTimeout: FirstClearTimeout,
            player: BackgroundPlayer,
            remainingMs: Long,
            durationMs: Long,
            file: File,
            watchdog: DelayedRunnableWatchdog,
            zone: PlaybackZone,
            outgoingView: View?,
            incomingSlot: PlayerSlotView,
            useSlot: Int,
            nextSwitchFlag: Ref.BooleanRef
        ) {
            // Both the listener and DeferredRunnable can reach this point. The flags make sure
            // only the first call does any work for a given play.
            if (firstClearTimeoutRemoved.element || hasFadeStarted.element) return
            // Starts from the scheduled remaining time and is replaced below when the player
            // reports a usable duration.
            var remaining = remainingMs
            firstClearTimeoutRemoved.element = true
            activity.mainHandler.removeCallbacks(firstClearTimeout)
            val backgroundPlayer = player as BackgroundPlayer
            val actualMs = backgroundPlayer.duration
            val durationKnown = actualMs > 0L && actualMs != TIME_UNSET
            if (durationKnown) {
                // Example: actual duration 30000 at position 2000 gives 28000 ms left, and the
                // watchdog is reposted for 29000.
                remaining = actualMs - backgroundPlayer.currentPosition
                if (remaining < 0L) remaining = 0L
            }
            // Only logs when declared and actual lengths differ by more than 2000 ms, such as
            // 25000 against 30000; playback is unaffected.
            if (durationKnown && abs(actualMs - durationMs) > 2000L) {
                Log.w("MainActivity", "Duration mismatch for ${file.name}: declared/probed=${durationMs}ms, actual=${actualMs}ms")
            }
            activity.mainHandler.removeCallbacks(watchdog)
            activity.mainHandler.postDelayed(watchdog, zone.handlerToken, 1000L + remaining)
            zone.crossFade(outgoingView, incomingSlot)
            // Updated only now, so until the new video is ready getActiveView still returns the
            // outgoing view.
            zone.activeSlot = useSlot
            zone.videoActive = true
            // Runs one drift check as soon as the video is on screen.
            zone.correctDrift()
            val items = zone.items
            val nextItem = items.getOrNull((zone.currentIndex + 1) % items.size)
            val nextIsVideo = nextItem != null && nextItem.file.extension.lowercase() in activity.videoExtensions
            if (items.size > 1 && nextItem != null && nextIsVideo) {
                // The next item goes to the other slot number from the one just activated.
                val nextSlot = if (useSlot == 1) 2 else 1
                val startPrerollAt = (remaining - zone.prerollLeadMs).coerceAtLeast(500)
                val preRoll = DelayedRunnablePreRoll(zone, nextItem, nextSlot, 1)
                zone.pendingSwitch = preRoll
                activity.mainHandler.postDelayed(preRoll, zone.handlerToken, startPrerollAt)
                // Example: 28000 ms left posts the pre-fade at 27200; with 800 ms or less left, no
                // pre-fade is posted.
                val fadeAt = remaining - zone.fadeDurationMs
                if (fadeAt > 0L) {
                    val preFade = PreFadeRunnable(
                        nextSwitchFlag, hasFadeStarted, backgroundPlayer, zone, nextItem, nextSlot,
                        activity, watchdog, firstClearTimeout
                    )
                    activity.mainHandler.postDelayed(preFade, zone.handlerToken, fadeAt)
                }
            }
        }
    }
}
