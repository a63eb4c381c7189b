/*
 * Holds every argument that PlaybackZone.onPrerollReady needs and passes them on unchanged when
 * run, so that call can be handed around and executed later as a plain Runnable.
 */
package unnamed

import android.view.View
import com.draravik.signage.MainActivity
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The three Ref.BooleanRef fields are mutable boxes, so any changes onPrerollReady makes through
 * them are seen by whoever created this runnable.
 */
class DeferredRunnable(
        @JvmField val firstFlag: Ref.BooleanRef,
        @JvmField val secondFlag: Ref.BooleanRef,
        @JvmField val activity: MainActivity,
        @JvmField val prerollHandle: FirstClearTimeout,
        @JvmField val playerState: BackgroundPlayer,
        @JvmField val startTime: Long,
        @JvmField val endTime: Long,
        @JvmField val file: File,
        @JvmField val playItem: DelayedRunnableWatchdog,
        @JvmField val callback: PlaybackZone,
        @JvmField val view: View?,
        @JvmField val phase: PlayerSlotView,
        @JvmField val index: Int,
        @JvmField val doneFlag: Ref.BooleanRef
) : Runnable {
    override fun run() {
        PlaybackZone.onPrerollReady(
            firstFlag, secondFlag, activity, prerollHandle, playerState,
            startTime, endTime, file, playItem, callback, view, phase, index, doneFlag
        )
    }
}
