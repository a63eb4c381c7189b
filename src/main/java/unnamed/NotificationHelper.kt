/*
 * Two channel and builder pairs share one private builder factory. A caller creates the channel
 * with the matching id, registers it, and then builds notifications against that id.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * The notification channels and builders of the two foreground services: the remote tunnel
 * (notification 42) and the update download (notification 43). Channels exist from API 26; each
 * builder uses the id of its channel.
 */
object NotificationHelper {
    const val TUNNEL_CHANNEL_ID = "remote_tunnel"
    /**
     * The ids name channels the system keeps, so changing an id creates a new channel rather than
     * renaming the old one.
     */
    const val UPDATE_CHANNEL_ID = "update_download"

    /** Called before the tunnel channel is made; nothing to prepare on the framework's API. */
    @JvmStatic
    fun init() {
    }

    /**
     * NotificationChannel needs API 26, so callers must check the SDK before calling.
     * IMPORTANCE_LOW shows the notification without sound.
     */
    @JvmStatic
    fun createChannel(): NotificationChannel =
        NotificationChannel(TUNNEL_CHANNEL_ID, "Remote connection", NotificationManager.IMPORTANCE_LOW)

    @JvmStatic
    fun builder(context: Context): Notification.Builder = newBuilder(context, TUNNEL_CHANNEL_ID)

    /** Called before the update channel is made; nothing to prepare on the framework's API. */
    @JvmStatic
    fun prepareUpdateChannel() {
    }

    @JvmStatic
    fun createUpdateChannel(): NotificationChannel =
        NotificationChannel(UPDATE_CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_LOW)

    @JvmStatic
    fun newNotificationBuilder(context: Context): Notification.Builder = newBuilder(context, UPDATE_CHANNEL_ID)

    /**
     * Builder(Context, String) needs API 26; below it the channel id is dropped and the deprecated
     * one-argument constructor is used.
     */
    private fun newBuilder(context: Context, channelId: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, channelId)
        else @Suppress("DEPRECATION") Notification.Builder(context)
}
