/*
 * A FrameLayout whose only child is a PlayerView. The player property reads and writes through
 * that child.
 */
package unnamed

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView

/** One of a zone's two stacked video slots: a PlayerView whose surface the bound player renders to. */
class PlayerSlotView(context: Context) : FrameLayout(context) {
    @JvmField val playerView: PlayerView = PlayerView(context)

    init {
        // The PlayerView fills the slot, so both stacked slots cover the same area.
        addView(playerView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** The player rendering into this slot; setting it binds it to the surface (null unbinds). */
    var player: BackgroundPlayer?
        get() = playerView.player
        set(value) {
            // The getter reads back from playerView, so the slot keeps no separate reference that
            // could go stale.
            playerView.player = value
        }
}
