/*
 * Asks a leader device for its name-to-duration map over HTTP on port 8080, then switches to the
 * main thread to store the map on the activity and run the callback. The callback runs whether the
 * fetch succeeded or failed.
 */
package com.draravik.signage

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LeaderDurationsFetcher(
    private val ip: String,
    private val activity: MainActivity,
    private val then: () -> Unit,
) {
    suspend fun run() {
        // Any failure, including a connect or read timeout after five seconds, is logged and
        // treated as no result.
        val durations = try { fetchDurations() } catch (e: Exception) {
            Log.w("MainActivity", "Could not fetch Leader durations from $ip: ${e.message}")
            null
        }
        withContext(Dispatchers.Main) {
            // Keep the current durations when the Leader returned nothing usable.
            if (!durations.isNullOrEmpty()) activity.leaderDurations = durations
            then()
        }
    }

    private fun fetchDurations(): Map<String, Long>? {
        val conn = URL("http://$ip:8080/api/durations").openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.requestMethod = "GET"
        try {
            // A non-200 status gives null, so the existing durations stay in place.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            return Gson().fromJson(json, object : TypeToken<Map<String, Long>>() {}.type)
        } finally { conn.disconnect() }
    }
}
