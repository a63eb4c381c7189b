/*
 * Decides whether this device is licensed, on trial or expired, and publishes the answer in
 * currentLicense for the rest of the app to read. updateLicenseState checks a stored key again
 * through NativeLicense. Without a valid key, it counts down the trial from a start time and a
 * latest-seen time kept in the same preferences file. activateKey stores a key only after the same
 * check, and every check passes the id from getDeviceId. Until updateLicenseState or activateKey
 * runs, currentLicense stays EXPIRED.
 */
package com.draravik.signage

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log
import java.util.UUID

/**
 * Licence and trial state. A key counts only when the native licence library verifies it for this
 * device; it is then kept in preferences and checked again on every state update. Without a
 * verified key a fresh install runs a trial of [TRIAL_MS] from its first state update, then the
 * state is EXPIRED. Neither a trial nor an expired state is licensed.
 */
object LicenseManager {
    enum class LicenseState { LICENSED, TRIAL, EXPIRED }

    /** One evaluation of the licence: its state and, during a trial, the time left. */
    data class LicenseStatus(val status: LicenseState, val remainingMs: Long)

    private const val TAG = "LicenseManager"
    private const val PREFS = "signage_license"
    private const val KEY_LICENSE = "licenseKey"
    private const val KEY_TRIAL_STARTED = "trialStartedAt"
    private const val KEY_LAST_SEEN = "lastSeenAt"
    private const val KEY_DEVICE_ID = "deviceId"

    /** Trial length. The code names no value; 14 days is this build's choice. */
    const val TRIAL_MS = 14L * 24 * 60 * 60 * 1000

    /** Product name handed to the native verifier (not named in the code; the package name). */
    const val PRODUCT = "com.draravik.signage"

    /** The latest evaluation; nothing is licensed before the first one. */
    @JvmStatic
    @Volatile
    var currentLicense = LicenseStatus(LicenseState.EXPIRED, 0L)
        private set

    @JvmStatic
    fun isLicensed(): Boolean = currentLicense.status == LicenseState.LICENSED

    /** Entitled to the licensed features; the fleet licence poll runs until this is true. */
    @JvmStatic
    fun isEntitled(): Boolean = isLicensed()

    /** Re-evaluates the licence from preferences (verifying a stored key again) and keeps the result. */
    @JvmStatic
    fun updateLicenseState(context: Context): LicenseStatus {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val storedKey = prefs.getString(KEY_LICENSE, null)
        // A stored key is verified again on every call, so a key the verifier now refuses drops
        // back to the trial countdown instead of staying licensed.
        val state = if (!storedKey.isNullOrBlank() && verify(context, storedKey)) {
            LicenseStatus(LicenseState.LICENSED, 0L)
        } else {
            val now = System.currentTimeMillis()
            var startedAt = prefs.getLong(KEY_TRIAL_STARTED, 0L)
            // Zero means no start was ever written: the first unlicensed evaluation fixes the
            // start, and the shown code never rewrites it afterwards.
            if (startedAt == 0L) {
                startedAt = now
                prefs.edit().putLong(KEY_TRIAL_STARTED, now).apply()
            }
            // The latest time seen stands in for "now" if the clock is set back.
            val seen = maxOf(now, prefs.getLong(KEY_LAST_SEEN, 0L))
            prefs.edit().putLong(KEY_LAST_SEEN, seen).apply()
            // Because seen never decreases, setting the clock back cannot add time. Example: start
            // at T and latest seen at T+3 days gives 14 − 3 = 11 days in ms. At T+14 days or later
            // the remainder is ≤ 0, so the state is EXPIRED with remainingMs 0.
            val remaining = TRIAL_MS - (seen - startedAt)
            if (remaining > 0) LicenseStatus(LicenseState.TRIAL, remaining)
            else LicenseStatus(LicenseState.EXPIRED, 0L)
        }
        currentLicense = state
        return state
    }

    /** The current state for a report; evaluated afresh. */
    @JvmStatic
    fun refreshLicenseState(context: Context): LicenseStatus = updateLicenseState(context)

    /**
     * Verifies [key] for this device through the native library and keeps it only if verified.
     * A missing library (UnsatisfiedLinkError) or any other failure refuses the key.
     */
    @JvmStatic
    fun activateKey(context: Context, key: String): Boolean {
        // Trimmed so surrounding whitespace from typing or pasting does not fail verification; the
        // trimmed form is what gets stored.
        val trimmed = key.trim()
        if (trimmed.isEmpty() || !verify(context, trimmed)) {
            Log.w(TAG, "license key refused")
            return false
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LICENSE, trimmed).apply()
        // Set directly, so the new state is visible at once without re-reading preferences or
        // calling the verifier a second time.
        currentLicense = LicenseStatus(LicenseState.LICENSED, 0L)
        Log.i(TAG, "license key activated")
        return true
    }

    /**
     * Catching Throwable rather than Exception is what turns an UnsatisfiedLinkError from the
     * native library into a plain refusal.
     */
    private fun verify(context: Context, key: String): Boolean = try {
        NativeLicense.INSTANCE.verifyKey(key, PRODUCT, getDeviceId(context))
    } catch (t: Throwable) {
        Log.w(TAG, "license verification unavailable: $t")
        false
    }

    /**
     * This device's id: ANDROID_ID, or a random id kept in preferences where the platform gives
     * none.
     */
    @JvmStatic
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }
        // The stored random id is used only when ANDROID_ID comes back null or blank, or reading
        // it threw.
        if (!androidId.isNullOrBlank()) return androidId
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The lock makes the read-then-create step atomic within this process, so two first
        // callers cannot mint different ids. commit() writes synchronously, so the id is on disk
        // before it is returned.
        synchronized(this) {
            prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
            val id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_ID, id).commit()
            return id
        }
    }

    /** The id this device reports as "deviceId" (the same as [getDeviceId]). */
    @JvmStatic
    fun getDeviceFingerprint(context: Context): String = getDeviceId(context)

    /**
     * The id under which this device is known to its peers, excluded when it picks a relay
     * leader: the per-device id.
     */
    @JvmStatic
    fun getClientId(context: Context): String? = getDeviceId(context)
}
