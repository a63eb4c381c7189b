/*
 * A function object that, on its first call only, marks the shared flag and hands the staged
 * playlists and layouts to the activity's playlist and layout managers.
 */
package unnamed

import android.util.Log
import com.draravik.signage.MainActivity
import kotlin.jvm.internal.Ref

// Runs once: writes the staged playlists and layouts back to storage.
class BootRenderTask(
    private val rendered: Ref.BooleanRef,
    private val activity: MainActivity,
    private val stagedPlaylist: List<*>,
    private val stagedLayout: List<*>,
    private val layoutId: String,
) : () -> Unit {
    override fun invoke() {
        // The flag lives in a shared Ref, so once it is set, later calls here do nothing. It is
        // set before the writes, so it stays true even if a write throws.
        if (!rendered.element) {
            rendered.element = true
            // filterIsInstance silently drops nulls and elements of any other type.
            activity.playlistManager.replacePlaylists(stagedPlaylist.filterIsInstance<com.draravik.signage.Playlist>())
            activity.layoutManager.saveLayouts(layoutId, stagedLayout.filterIsInstance<com.draravik.signage.LayoutTemplate>())
            Log.i("MainActivity", "Boot-time pre-edit render done; restored staged content to storage")
        }
    }
}
