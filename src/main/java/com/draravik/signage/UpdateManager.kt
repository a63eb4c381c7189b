/*
 * Decides whether an offered release should be downloaded, and installs the downloaded APK.
 * handleUpdate() drops installed, dismissed or incomplete releases, records the rest as pending in
 * SignageSettings and starts UpdateDownloadService. installSilently() later streams the file from
 * updateApkFile() into a PackageInstaller session and commits it; the result goes to a receiver
 * registered just before. The download and the install meet only through that one file path.
 */
package com.draravik.signage

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.File

/**
 * App updates: the boot-time check hands a newer release here, which starts its download
 * (UpdateDownloadService, download and SHA-256 check into [updateApkFile]); a device owner then
 * installs it silently through PackageInstaller, other devices through the installer intent.
 */
object UpdateManager {
    private const val TAG = "UpdateManager"

    /** Folder of the update APK; the FileProvider serves it as root "updates". */
    const val UPDATE_DIR = "updates"

    /** The one APK file: the download writes it, the installs read it. */
    @JvmStatic
    fun updateApkFile(context: Context): File {
        val dir = File(context.filesDir, UPDATE_DIR)
        // The mkdirs() result is ignored; the folder usually exists already after the first call,
        // and every call returns the same path.
        dir.mkdirs()
        return File(dir, "update.apk")
    }

    /**
     * Stores a newer release as pending and starts its download. An installed or older version,
     * a version the user dismissed, and a release without APK URL or checksum are ignored.
     */
    @JvmStatic
    fun handleUpdate(
        context: Context,
        settings: SignageSettings,
        versionCode: Int,
        versionName: String?,
        apkUrl: String?,
        sha256: String?,
    ) {
        val installed = installedVersionCode(context)
        // With version 41 installed, an offer of 41 or lower stops here.
        if (versionCode <= installed) {
            Log.i(TAG, "up to date (installed $installed, latest $versionCode)")
            return
        }
        // A dismissed version blocks itself and every lower one; with 45 dismissed, 46 still goes
        // on.
        if (versionCode <= settings.dismissedUpdateVersionCode) {
            Log.i(TAG, "update $versionCode was dismissed")
            return
        }
        if (apkUrl.isNullOrBlank() || sha256.isNullOrBlank()) {
            Log.w(TAG, "update $versionCode has no APK URL or checksum")
            return
        }
        // The pending release is recorded before the service starts, so its details are in
        // settings when the download runs.
        settings.pendingUpdateVersionCode = versionCode
        settings.pendingUpdateVersionName = versionName ?: ""
        settings.pendingUpdateApkUrl = apkUrl
        settings.pendingUpdateApkSha256 = sha256
        Log.i(TAG, "update $versionCode (${versionName ?: "?"}) available, downloading")
        val intent = Intent(context, UpdateDownloadService::class.java)
            .putExtra("apkUrl", apkUrl)
            .putExtra("sha256", sha256)
        // From API 26 a service started from the background must be a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }

    /** Installs the verified download (device owner, after the checksum passed). */
    @JvmStatic
    fun installUpdate(context: Context) {
        installSilently(context)
    }

    /**
     * Installs [updateApkFile] through a PackageInstaller session without user interaction (device
     * owner only). The result arrives at a receiver registered for this one install, which logs it
     * and unregisters itself.
     */
    @JvmStatic
    fun installSilently(context: Context) {
        val apk = updateApkFile(context)
        if (!apk.exists()) {
            Log.w(TAG, "installSilently called with no verified APK on disk")
            return
        }
        // The application context keeps the receiver and the pending intent from being tied to a
        // short-lived caller.
        val appContext = context.applicationContext ?: context
        try {
            val installer = appContext.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // setAppPackageName limits the session to this app's own package.
            params.setAppPackageName(appContext.packageName)
            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            try {
                session.openWrite("update.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // fsync() flushes the written bytes into the session before it is committed.
                    session.fsync(out)
                }
                val action = appContext.packageName + ".UPDATE_INSTALL_RESULT"
                // The receiver is registered before commit(), so the install result cannot arrive
                // before anyone is listening.
                val receiver = InstallResultReceiver(appContext)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
                } else {
                    appContext.registerReceiver(receiver, IntentFilter(action))
                }
                // The installer adds its status extras, so the intent must stay mutable.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // The session id serves as request code, so each install has its own
                // PendingIntent.
                val pending = PendingIntent.getBroadcast(
                    appContext, sessionId, Intent(action).setPackage(appContext.packageName), flags
                )
                session.commit(pending.intentSender)
                Log.i(TAG, "silent install committed (session $sessionId)")
            } finally {
                // The session is closed even after commit() or a failed write.
                session.close()
            }
        } catch (e: Exception) {
            // Failures are only logged; nothing here retries the install.
            Log.w(TAG, "silent install failed: ${e.message}")
        }
    }

    private fun installedVersionCode(context: Context): Int = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
    } catch (e: Exception) {
        // If the package info cannot be read, the installed version counts as 0, so any offered
        // version is newer.
        0
    }
}
