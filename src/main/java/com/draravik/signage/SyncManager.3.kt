package com.draravik.signage

import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class SyncManager {

        /**
         * Tries candidates in order and syncs from the first whose manifest loads. Exactly one
         * callback runs on Main, unless the coroutine is cancelled, in which case neither runs.
         */
        private suspend fun pullFromPeerWan(
            candidates: List<String>,
            localFolder: File,
            onResult: (Boolean) -> Unit,
            onError: () -> Unit
        ) {
            for (candidate in candidates) {
                if (!currentCoroutineContext().isActive) return
                val baseUrl = "https://$candidate"
                val remote = fetchManifest(baseUrl) ?: continue
                try {
                    localFolder.mkdirs()

                    val remoteByName = remote.associateBy { it.name }

                    // Local files that the peer no longer lists.
                    val staleLocal = localFolder.listFiles()
                        ?.filter { it.isFile && !it.name.endsWith(".part") && !it.name.contains(".") }
                        ?.filter { it.name !in remoteByName }
                        .orEmpty()

                    val toDownload = mutableListOf<RemoteFileMeta>()
                    for (meta in remote) {
                        val f = File(localFolder, meta.name)
                        if (!isInsideFolder(localFolder, f)) {
                            Log.w("SyncManager", "WAN pull: skipping entry outside sync folder: ${meta.name}")
                            continue
                        }
                        if (!f.exists() || f.length() != meta.size) toDownload.add(meta)
                    }

                    // Nothing to fetch or delete: report false, meaning no change, and try no
                    // further peers.
                    if (toDownload.isEmpty() && staleLocal.isEmpty()) {
                        withContext(Dispatchers.Main) { onResult(false) }
                        return
                    }

                    var anyFailed = false
                    for (meta in toDownload) {
                        if (!currentCoroutineContext().isActive) return
                        val ok = downloadFileResumable(baseUrl, meta, File(localFolder, meta.name))
                        if (!ok) anyFailed = true
                    }
                    // Stale files are deleted only when every download succeeded, so a partial
                    // pull never removes local copies.
                    if (!anyFailed) {
                        staleLocal.forEach { it.delete() }
                    }
                    withContext(Dispatchers.Main) { onResult(true) }
                    return
                } catch (e: CancellationException) {
                    return
                } catch (e: Exception) {
                    // This candidate failed — try the next one.
                    Log.w("SyncManager", "WAN pull from $candidate failed, trying next peer: ${e.message}")
                }
            }
            Log.w("SyncManager", "WAN pull: no reachable peer among $candidates")
            withContext(Dispatchers.Main) { onError() }
        }

        /**
         * Canonical paths resolve ".." and symlinks before the check.
         */
        private fun isInsideFolder(folder: File, target: File): Boolean {
            val base = folder.canonicalFile
            val resolved = target.canonicalFile
            // The trailing separator stops a sibling such as "sync2" from matching "sync", and it
            // also rejects a name that resolves to the folder itself.
            return resolved.path.startsWith(base.path + File.separator)
        }

        private suspend fun retryResolve(service: NsdServiceInfo, attempt: Int) {
            // Waits 1.5 s, then resolves again with the attempt count raised by one. Failures from
            // resolveService are ignored.
            kotlinx.coroutines.delay(1_500)
            try {
                nsdManager.resolveService(service, PeerResolveListener(attempt + 1, this, service))
            } catch (_: Exception) { }
        }
    
        private fun applyClockOffset(onOffset: (Long, Long?) -> Unit, smoothed: Double, remoteEpoch: Long?) {
            onOffset(smoothed.toLong(), remoteEpoch)
        }
    }
