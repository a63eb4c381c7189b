package com.draravik.signage

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.LayoutManager
import unnamed.PlaylistManager

class SyncManager {

    private val TAG = "SyncManager"
    private val jsonParser = Gson()

    /**
     * Canonical paths resolve ".." segments and symlinks, so a manifest name cannot point outside
     * the folder. A name that resolves to the folder itself is rejected too.
     */
    private fun isInsideFolder(folder: File, name: String): Boolean {
        val base = folder.canonicalFile
        val target = File(base, name).canonicalFile
        return target != base && target.toPath().startsWith(base.toPath())
    }

    private fun pullConfigFrom(
        baseUrl: String,
        layoutManager: LayoutManager,
        playlistManager: PlaylistManager,
        onResult: (success: Boolean, changed: Boolean) -> Unit
    ) {
        val scope = CoroutineScope(Dispatchers.IO + kotlinx.coroutines.SupervisorJob())
        scope.launch {
            var success = false
            var changed = false

            try {
                val layoutsJson = fetchText(baseUrl, "/api/layouts")
                val playlistsJson = fetchText(baseUrl, "/api/playlists")

                Log.d(TAG, "pullConfigFromLeader: /api/layouts -> ${layoutsJson?.take(500)}")
                Log.d(TAG, "pullConfigFromLeader: /api/playlists -> ${playlistsJson?.take(500)}")

                // If either endpoint fails, success stays false and onResult is never called, so
                // the caller hears nothing on failure.
                if (layoutsJson == null || playlistsJson == null) {
                    Log.w(TAG, "Config pull: one or both endpoints returned null (HTTP failure or unreachable)")
                } else {
                    val layoutsResp = jsonParser.fromJson(layoutsJson, LeaderLayoutsResponse::class.java)
                    // This only logs a warning. An empty layout list still replaces the local
                    // layouts when it differs from them.
                    if (layoutsResp == null || layoutsResp.layouts.isEmpty()) {
                        Log.w(TAG, "Config pull: /api/layouts parsed to null/empty -- check field names match LeaderLayoutsResponse (layouts, activeId, screenWidthPx, screenHeightPx)")
                    }
                    val playlistsType = object : TypeToken<List<Playlist>>() {}.type
                    // Gson returns null for an empty or literal null body, which is treated here
                    // as no playlists.
                    val incomingPlaylists: List<Playlist> = jsonParser.fromJson(playlistsJson, playlistsType) ?: emptyList()

                    val layouts = layoutsResp?.layouts ?: emptyList()
                    val activeId = layoutsResp?.activeId

                    // Only replace local state when layouts, active layout or playlists differ
                    changed = layouts != layoutManager.getLayouts() ||
                              activeId != layoutManager.getActiveLayout()?.id ||
                              incomingPlaylists != playlistManager.getPlaylists()

                    if (changed) {
                        layoutManager.replaceAll(activeId, layouts)
                        playlistManager.replaceAll(incomingPlaylists)
                    }
                    success = true
                }
            } catch (err: Exception) {
                Log.w(TAG, "Config pull failed: ${err.javaClass.simpleName}: ${err.message}", err)
            }

            withContext(Dispatchers.Main) {
                if (success) {
                    onResult(true, changed)
                }
            }
        }
    }

    private fun CoroutineScope.pullFromLeader(
        cleanIp: String, port: Int,
        onError: () -> Unit, onResult: (changed: Boolean) -> Unit,
    ) {
        launch {
            val manifest = fetchManifest("http://$cleanIp:$port")
            if (manifest == null) {

                Log.w(TAG, "Leader unreachable at $cleanIp:$port, using cached media")
                withContext(Dispatchers.Main) { onError() }
                return@launch
            }
            // Checked after the network fetch so that a cancelled pull never touches the folder.
            if (!isActive) return@launch
            try {

                localFolder.mkdirs()

                val remoteNames     = manifest.associateBy { it.name }.keys
                val localMediaFiles = localFolder.listFiles()?.filter {
                    // Only names without a dot count as local media, so ".part" and other dotted
                    // files are never treated as stale.
                    it.isFile && !it.name.endsWith(".part") && !it.name.contains(".")
                } ?: emptyList()

                val toDownload = manifest.filter { meta ->
                    if (!isInsideFolder(localFolder, meta.name)) {
                        Log.w(TAG, "Skipping manifest entry with invalid name ${meta.name}")
                        return@filter false
                    }
                    val local = File(localFolder, meta.name)
                    // Only a size mismatch triggers a re-download. A changed file with the same
                    // size is kept as is.
                    !local.exists() || local.length() != meta.size
                }
                val toDelete = localMediaFiles.filter { it.name !in remoteNames }

                if (toDownload.isEmpty() && toDelete.isEmpty()) {

                    Log.d(TAG, "No new/changed media, playlist already up to date")
                    withContext(Dispatchers.Main) { onResult(false) }
                    return@launch
                }

                Log.d(TAG, "Pulling ${toDownload.size} file(s), removing ${toDelete.size} stale file(s)")

                var allOk = true
                toDownload.forEach { meta ->
                    if (!isActive) return@launch
                    val ok = downloadFileResumable("http://$cleanIp:$port", meta, File(localFolder, meta.name))
                    if (!ok) {
                        Log.e(TAG, "Giving up on ${meta.name} after retries")
                        allOk = false
                    }
                }

                // Stale files are only removed once every download succeeded
                if (allOk) toDelete.forEach { f ->
                    if (!f.delete()) Log.w(TAG, "Could not delete stale file ${f.name}")
                }

                withContext(Dispatchers.Main) { onResult(true) }

            } catch (e: CancellationException) {

                Log.d(TAG, "Pull cancelled by new request")
            } catch (e: Exception) {
                Log.e(TAG, "Pull failed: ${e.message}", e)
                withContext(Dispatchers.Main) { onResult(true) }
            }
        }
    }
}
