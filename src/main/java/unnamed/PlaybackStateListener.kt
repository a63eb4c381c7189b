/*
 * Relays player events for one playback in a zone to PlaybackZone, carrying the shared flags,
 * handler callbacks, player, file, positions and slot it was built with. The first frame, or a
 * ready state when a pending player exists, triggers PlaybackZone.onPrerollReady. An ended state
 * or an error finishes the playback: finishedFlag is checked and set on the ended path and passed
 * to PlaybackZone.runOnce on the error path.
 */
package unnamed

import android.view.View
import androidx.media3.common.PlaybackException
import com.draravik.signage.MainActivity
import java.io.File
import kotlin.jvm.internal.Ref

class PlaybackStateListener(
    private val startedFlag: Ref.BooleanRef,
    private val finishedFlag: Ref.BooleanRef,
    private val activity: MainActivity,
    private val playbackTask: FirstClearTimeout,
    private val player: BackgroundPlayer,
    private val startPosition: Long,
    private val endPosition: Long,
    private val file: File,
    private val playbackCheck: DelayedRunnableWatchdog,
    private val zone: PlaybackZone,
    private val view: View?,
    private val chain: PlayerSlotView,
    private val index: Int,
    private val stoppedFlag: Ref.BooleanRef,
    private val pendingPlayer: BackgroundPlayer?
) : PlayerListener {

    override fun onFirstFrame() {
        PlaybackZone.onPrerollReady(
            this.startedFlag,
            this.finishedFlag,
            this.activity,
            this.playbackTask,
            this.player,
            this.startPosition,
            this.endPosition,
            this.file,
            this.playbackCheck,
            this.zone,
            this.view,
            this.chain,
            this.index,
            this.stoppedFlag
        )
    }

    override fun onStateChanged(playbackState: Int) {
        // A ready state alone does nothing here; it forwards only when a pending player was
        // supplied.
        if (playbackState == BackgroundPlayer.STATE_READY && this.pendingPlayer != null) {
            PlaybackZone.onPrerollReady(
                this.startedFlag,
                this.finishedFlag,
                this.activity,
                this.playbackTask,
                this.player,
                this.startPosition,
                this.endPosition,
                this.file,
                this.playbackCheck,
                this.zone,
                this.view,
                this.chain,
                this.index,
                this.stoppedFlag
            )
        }
        // finishedFlag is set first, so a repeated ended event does nothing.
        if (playbackState == BackgroundPlayer.STATE_ENDED && !this.finishedFlag.element) {
            this.finishedFlag.element = true
            // Removes the watchdog and the playback task from the main handler so neither fires
            // after the end.
            this.activity.mainHandler.removeCallbacks(this.playbackCheck)
            this.activity.mainHandler.removeCallbacks(this.playbackTask)
            // When stoppedFlag is set, the player is not released here and the zone does not
            // advance.
            if (!this.stoppedFlag.element) {
                val backgroundPlayer = this.player as BackgroundPlayer
                backgroundPlayer.release()
                // The slot is cleared only if it still holds this player, so a different player
                // already placed there is kept.
                if (this.chain.player === backgroundPlayer) {
                    this.chain.player = null
                }
                this.zone.advanceToEpoch()
            }
        }
    }

    /**
     * Builds the error action from the same state and hands it to runOnce along with finishedFlag.
     */
    override fun onPlayerError(error: PlaybackException) {
        val action = PlaybackErrorAction(
            this.activity,
            this.playbackCheck,
            this.playbackTask,
            this.player,
            this.chain,
            this.file,
            this.zone
        )
        PlaybackZone.runOnce(this.finishedFlag, action)
    }
}
