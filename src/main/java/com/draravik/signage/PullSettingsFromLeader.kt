/*
 * Fetches the leader's mode state as JSON with an HTTP GET on port 8080 and applies it locally on
 * the main thread through LeaderSettingsApplier. Any network, parse or cast failure is logged, and
 * in that case nothing is applied.
 */
package com.draravik.signage

import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.ErrorLog

suspend fun pullSettingsFromLeader(ip: String, activity: MainActivity) {
        try {
            val url = URL("http://$ip:8080/api/mode_state")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.requestMethod = "GET"
            // The connection is disconnected in finally, even when reading the response throws.
            val response = try { conn.getInputStream().bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            // For an empty body, the null result fails the !!, and that exception is caught and
            // logged below.
            val json = Gson().fromJson(response, Map::class.java)!!
            val leaderMode = json["applicationMode"] as? String
            // An unrecognised or missing mode keeps the local applicationMode. A missing or
            // non-boolean muted value becomes false, and a clock mode that is missing or not
            // recognised becomes "online".
            val validLeaderMode = if (leaderMode == "basic" || leaderMode == "advance" || leaderMode == "cloud") leaderMode else activity.signageSettings.applicationMode
            val leaderMuted = json["basicModeMuted"] as? Boolean ?: false
            val leaderClockMode = json["clockSourceMode"] as? String
            val validLeaderClockMode = if (leaderClockMode == "online" || leaderClockMode == "offline") leaderClockMode else "online"
            
            // The applier runs on the Main dispatcher, since it works on the activity.
            withContext(Dispatchers.Main) {
                LeaderSettingsApplier(activity, validLeaderMode, leaderMuted, validLeaderClockMode).run()
            }
        } catch (e: Exception) {
            ErrorLog.logError("Could not mirror Leader's Application Mode/mute: ", e.message, "MainActivity")
        }
    }
