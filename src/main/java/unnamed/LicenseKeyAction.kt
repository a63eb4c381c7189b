/*
 * Carries one of two actions on a MainActivity, chosen by which constructor built it. The untyped
 * fields are reused differently in each mode, so every constructor must place its arguments in the
 * slots that invoke casts them from. In mode 0, a successful activation removes both overlays,
 * switches the activity to foreground and schedules its refresh task. A rejected key only shows
 * the error text.
 */
package unnamed

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.draravik.signage.LicenseManager
import com.draravik.signage.MainActivity
import kotlin.jvm.internal.Ref

// Mode 0 submits the entered license key; mode 1 marks a flag and cancels two pending callbacks.
class LicenseKeyAction : Task {
    @JvmField val mode: Int
    @JvmField val firstArg: Any?
    @JvmField val secondArg: Any?
    @JvmField val activity: MainActivity
    @JvmField val thirdArg: Any?

    constructor(
        keyInput: EditText,
        errorText: TextView,
        activity: MainActivity,
        container: FrameLayout
    ) {
        mode = 0
        firstArg = keyInput
        secondArg = errorText
        this.activity = activity
        thirdArg = container
    }

    override fun invoke() {
        when (mode) {
            0 -> {
                val keyInput = firstArg as EditText
                val errorText = secondArg as TextView
                val container = thirdArg as FrameLayout
                // Whitespace is trimmed first, so a key made only of spaces gets the empty-key
                // message instead of an activation attempt.
                val key = keyInput.text.toString().trim()
                if (key.length == 0) {
                    errorText.text = "Please enter your license key"
                    errorText.visibility = View.VISIBLE
                } else {
                    if (LicenseManager.activateKey(activity, key)) {
                        // Each overlay is removed only if present, and its field is then cleared,
                        // so a repeated success finds nothing left to remove.
                        activity.exitOverlay?.let { container.removeView(it) }
                        activity.exitOverlay = null
                        activity.licenseOverlay?.let {
                            container.removeView(it)
                            activity.licenseOverlay = null
                        }
                        // The foreground flag guards buildEdgePanel, so a repeated successful
                        // submit does not build the panel again.
                        if (!activity.isForeground) {
                            activity.isForeground = true
                            activity.buildEdgePanel()
                        }
                        // The delayed refresh is posted only when idleTask is null, so a second
                        // submit does not queue a second copy.
                        if (activity.idleTask == null) {
                            val refreshTask = DelayedRunnable2(activity, 26)
                            activity.idleTask = refreshTask
                            activity.mainHandler.postDelayed(refreshTask, activity.refreshIntervalMs)
                        }
                    } else {
                        errorText.text = "Invalid key for this device. Please check and try again."
                        errorText.visibility = View.VISIBLE
                    }
                }
            }
            else -> {
                val flag = firstArg as Ref.BooleanRef
                val firstCallback = secondArg as DelayedRunnableWatchdog
                val secondCallback = thirdArg as FirstClearTimeout
                // The flag is set before the callbacks are removed. Removing a callback that is
                // not queued has no effect.
                flag.element = true
                activity.mainHandler.removeCallbacks(firstCallback)
                activity.mainHandler.removeCallbacks(secondCallback)
            }
        }
    }

    constructor(
        flag: Ref.BooleanRef,
        activity: MainActivity,
        firstCallback: DelayedRunnableWatchdog,
        secondCallback: FirstClearTimeout
    ) {
        mode = 1
        firstArg = flag
        this.activity = activity
        secondArg = firstCallback
        thirdArg = secondCallback
    }

    /** Mode 1 as PlaybackZone's pendingPlay: cancels that play's pending watchdog and failsafe. */
    fun cancel() {
        invoke()
    }
}
