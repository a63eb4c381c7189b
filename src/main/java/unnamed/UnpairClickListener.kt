/*
 * Dialog listener that does the whole unpair on a new thread and posts only the reload back to the
 * main handler.
 */
package unnamed

import android.content.DialogInterface
import android.util.Log
import com.draravik.signage.MainActivity

/**
 * The "Unpair" button of the unpair dialog (kind 0): erases all media, playlists and layouts,
 * unpairs the device from its client (a network call, so on its own thread) and reloads, after
 * which pairing starts again and shows a fresh code.
 */
class UnpairClickListener(@JvmField val activity: MainActivity, @JvmField val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The thread lets onClick return at once, so the dialog closes while files are deleted and
        // the network call runs.
        Thread {
            // A failed erase is logged and the unpair still goes ahead.
            try {
                // listFiles() returns null when the directory is missing or unreadable; the safe
                // call then skips deletion.
                activity.getStorageDir().listFiles()?.forEach { it.deleteRecursively() }
                activity.playlistManager.replacePlaylists(emptyList())
                activity.layoutManager.saveLayouts(null, emptyList())
            } catch (e: Exception) {
                Log.w("MainActivity", "erasing content on unpair failed: ${e.message}")
            }
            // Remote unpair, local pairing reset and the restart of pairing.
            activity.fleetPairing.unpair()
            // reloadContent touches views, so it is posted to the main thread.
            activity.mainHandler.post { activity.reloadContent() }
        }.start()
    }
}
