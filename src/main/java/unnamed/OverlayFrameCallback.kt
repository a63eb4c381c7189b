/*
 * Choreographer callback that keeps a scrolling overlay redrawn frame by frame while its animating
 * flag is set.
 */
package unnamed

import android.view.Choreographer

/**
 * Redraws a scrolling OverlayTextView every frame (its onDraw places the text from the synced
 * clock) for as long as it is animating; stopScrolling() clears the flag and removes this.
 */
class OverlayFrameCallback(private val view: OverlayTextView) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        if (!view.animating) return
        view.invalidate()
        // It reposts itself after each frame; when the flag is clear it returns without reposting,
        // and that ends the loop.
        Choreographer.getInstance().postFrameCallback(this)
    }
}
