/*
 * Stores all playlists as one Gson JSON string under a single key in private SharedPreferences.
 * Most edits load the whole list, change a copy and write everything back through savePlaylists,
 * holding the instance lock. Each load resets storedUnreadable and sets it again on a parse
 * failure, so a later save throws instead of replacing unreadable data with an edit of an empty
 * list; replacePlaylists clears the flag. Loaded playlists pass through normalizePlaylist, and new
 * or renamed names go through uniqueName.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

import com.draravik.signage.FitMode
import com.draravik.signage.MainActivity
import com.draravik.signage.Playlist
import com.draravik.signage.PlaylistItem

import java.util.Locale

class PlaylistStore(activity: MainActivity) {
    val preferences: SharedPreferences = activity.getSharedPreferences("signage_playlists", Context.MODE_PRIVATE)
    val gson = com.google.gson.Gson()
    val storageKey = "playlists_json"
    // Set while the stored list fails to parse, so that an edit fails instead of writing over it.
    private var storedUnreadable = false
    @Synchronized
    fun createPlaylist(str: String): Playlist {
        val trim = str.trim()
        val playlists = loadPlaylists()
        // A blank name becomes "Untitled Playlist", and if that exists it becomes "Untitled
        // Playlist (2)"; the new playlist is put first.
        val playlist = Playlist(name = uniqueName(trim.ifEmpty { "Untitled Playlist" }, playlists.map { it.name }))
        this.savePlaylists(listOf(playlist) + playlists)
        return playlist
    }

    @Synchronized
    fun deletePlaylist(str: String): Boolean {
        val loadPlaylists = loadPlaylists()
        val list = loadPlaylists.filter { it.id != str }
        // No matching id means nothing is written and false is returned; playlists sharing the id
        // are all removed.
        if (list.size == loadPlaylists.size) return false
        this.savePlaylists(list)
        return true
    }

    @Synchronized
    fun loadPlaylists(): List<Playlist> {
        storedUnreadable = false
        // A missing key is an empty store, not an unreadable one, so saving stays allowed.
        val string = this.preferences.getString(this.storageKey, null) ?: return emptyList()
        val list = try {
            val type = object : com.google.gson.reflect.TypeToken<List<Playlist>>() {}.type
            (this.gson.fromJson<List<Playlist>>(string, type) ?: emptyList<Playlist>()).map { normalizePlaylist(it) }
        } catch (_: Exception) {
            storedUnreadable = true
            emptyList()
        }
        return list
    }

    @Synchronized
    fun getPlaylist(id: String): Playlist? = loadPlaylists().find { it.id == id }

    @Synchronized
    fun removeItemsByFileName(fileName: String) {
        val loadPlaylists = loadPlaylists()
        val list = loadPlaylists.map {
            playlist -> val filter = playlist.items.filter {
                playlistItem -> playlistItem.fileName != fileName }
            // Only playlists that lost items get a new updatedAt.
            if (filter.size != playlist.items.size)
            playlist.copy(
                items = filter.toMutableList(),
                updatedAt = System.currentTimeMillis()
            ) else playlist
        }
        // Data class equality skips the write when no item matched.
        if (list != loadPlaylists) this.savePlaylists(list)
    }

    @Synchronized
    fun renamePlaylist(str: String, str2: String): Boolean {
        val trim = str2.trim()
        if (trim.isEmpty()) return false
        val mutableList = loadPlaylists().toMutableList()
        val indexOfFirst = mutableList.indexOfFirst { it.id == str }
        if (indexOfFirst == -1) return false
        val list = mutableList.filterIndexed {
            // The playlist's own name is left out, so renaming "Lobby" to "lobby" keeps "lobby"
            // without a suffix.
            index, _ -> index != indexOfFirst }.map { playlist -> playlist.name }
        mutableList[indexOfFirst] = mutableList[indexOfFirst]
            .copy(name = uniqueName(trim, list), updatedAt = System.currentTimeMillis())
        this.savePlaylists(mutableList)
        return true
    }

    @Synchronized
    fun replacePlaylists(list: List<Playlist>) {
        // The whole list is replaced, so stored data that can't be read goes too.
        storedUnreadable = false
        this.savePlaylists(list)
    }

    fun savePlaylists(list: List<Playlist>) {
        // Because edit methods load just before saving, the flag reflects that load, and a throw
        // leaves the stored JSON untouched.
        check(!storedUnreadable) { "The stored playlists can't be read; they are kept, not overwritten" }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next load sees the change.
        this.preferences.edit()
            .putString(this.storageKey, this.gson.toJson(list)).apply()
    }

    @Synchronized
    fun updateItems(id: String, items: List<PlaylistItem>): Boolean {
        val mutableList = loadPlaylists().toMutableList()
        val indexOfFirst = mutableList.indexOfFirst { it.id == id }
        if (indexOfFirst == -1) return false
        mutableList[indexOfFirst] = mutableList[indexOfFirst]
            .copy(items = items.toMutableList(), updatedAt = System.currentTimeMillis())
        this.savePlaylists(mutableList)
        return true
    }

    companion object {
        // Fills in defaults that stored JSON may lack
        @JvmStatic
        fun normalizePlaylist(playlist: Playlist): Playlist = playlist.copy(items = (playlist
        .items ?: ArrayList()).map {
            // A missing fitMode becomes CROP_TO_FILL, and a volumeGain of 0.0 or below becomes 1.0
            // while 0.5 stays 0.5.
            item -> item.copy(fitMode = item.fitMode ?: FitMode.CROP_TO_FILL,
                volumeGain = if (item.volumeGain <= 0.0f) 1.0f else item.volumeGain)}.toMutableList())

        // Appends " (2)", " (3)", ... until the name differs from all existing ones, ignoring case
        @JvmStatic
        fun uniqueName(
            baseName: String,
            existingNames: List<String>,
        ): String {
            // Locale.ROOT keeps the comparison independent of device locale; with base "Menu" and
            // existing "menu" and "Menu (2)", the result is "Menu (3)".
            val lower = existingNames.map { it.lowercase(Locale.ROOT) }
            if (baseName.lowercase(Locale.ROOT) !in lower) return baseName
            var suffix = 2
            while (true) {
                val candidate = "$baseName ($suffix)"
                if (candidate.lowercase(Locale.ROOT) !in lower) return candidate
                suffix++
            }
        }
    }
}
