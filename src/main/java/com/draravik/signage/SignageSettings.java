/*
 * Wraps one private SharedPreferences file with typed getters and setters, each property under its
 * own key. String getters never return null: a missing value gives the default, mostly "", or
 * "basic" for the application mode and "online" for the clock source, while the staged-snapshot
 * getters return null. Most setters write with apply(), which updates memory at once and saves in
 * the background. The staged-snapshot and group-edit-staging setters use commit(). Login compares
 * the username and a SHA-256 hex digest of the password with stored values, using built-in
 * defaults until credentials are saved.
 */
package com.draravik.signage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

/**
 * Typed accessor for signage SharedPreferences ("signage_prefs").
 * Provides getters/setters for leader state, group ID, pairing, update and
 * sync state, and login credentials.
 */
public final class SignageSettings {

    /** The "signage_prefs" SharedPreferences file, opened once per instance. */
    public final SharedPreferences prefs;

    public final SharedPreferences getPrefs() {
        return prefs;
    }

    public SignageSettings(@NonNull Context context) {
        // MODE_PRIVATE restricts the file to this app; every instance opens the same
        // "signage_prefs" name, so all instances read and write the same values.
        this.prefs = context.getSharedPreferences("signage_prefs", Context.MODE_PRIVATE);
    }

    // --- Leader state ---

    /** True if this device acts as Leader, false for Follower mode. */
    public boolean isLeader() {
        // Defaults to true, so a device with no stored value runs as Leader until setLeader(false)
        // is called.
        return prefs.getBoolean("isLeader", true);
    }

    public void setLeader(boolean leader) {
        prefs.edit().putBoolean("isLeader", leader).apply();
    }

    // --- Group configuration ---

    /** Group identifier for multi-device sync. */
    public String getGroupId() {
        String groupId = prefs.getString("groupId", "");
        // The null check gives callers a non-null String whatever getString returns; the other
        // string getters follow the same pattern.
        return groupId == null ? "" : groupId;
    }

    public void setGroupId(@NonNull String groupId) {
        prefs.edit().putString("groupId", groupId).apply();
    }

    // --- Leader connection target ---

    /** IP address of the Leader device this Follower is connected to. */
    public String getTargetLeaderIp() {
        // An empty result means no Leader target, and MeshHealthCheckTask skips its ping in that
        // case.
        String ip = prefs.getString("targetLeaderIp", "");
        return ip == null ? "" : ip;
    }

    public void setTargetLeaderIp(@NonNull String ip) {
        prefs.edit().putString("targetLeaderIp", ip).apply();
    }

    // --- Server pairing credentials ---

    /** Remote server domain for pairing. */
    public String getRemoteDomain() {
        String domain = prefs.getString("remoteDomain", "");
        return domain == null ? "" : domain;
    }

    public void setRemoteDomain(@NonNull String domain) {
        prefs.edit().putString("remoteDomain", domain).apply();
    }

    /** Remote server authentication token */
    public String getRemoteToken() {
        String token = prefs.getString("remoteToken", "");
        return token == null ? "" : token;
    }

    public void setRemoteToken(@NonNull String token) {
        prefs.edit().putString("remoteToken", token).apply();
    }

    public String getSessionSecret() {
        String secret = prefs.getString("sessionSecret", "");
        return secret == null ? "" : secret;
    }

    public void setSessionSecret(@NonNull String secret) {
        prefs.edit().putString("sessionSecret", secret).apply();
    }

    // --- Login credentials ---

    public boolean verifyLogin(@NonNull String username, @NonNull String pass)
            throws java.io.IOException, java.security.NoSuchAlgorithmException {
        SharedPreferences p = prefs;
        // With nothing saved, the expected username is "admin" and the expected hash is that of
        // "admin", so those values log in until updateCredentials runs.
        String savedUser = p.getString("username", "admin");
        // The default hash is computed on every call, even when a stored hash exists, because the
        // argument is evaluated before getString runs.
        String savedHash = p.getString("passwordHash", hashPassword("admin"));

        // Both must match exactly; String.equals is case-sensitive, so "Admin" does not match the
        // default "admin".
        return username.equals(savedUser) && hashPassword(pass).equals(savedHash);
    }

    public void updateCredentials(@NonNull String newUsername, @NonNull String newPass)
            throws java.io.IOException, java.security.NoSuchAlgorithmException {
        // Username and hash go through one editor and are applied together, so the in-memory
        // values never pair a new username with the old hash.
        prefs.edit()
                .putString("username", newUsername)
                .putString("passwordHash", hashPassword(newPass))
                .apply();
    }

    /**
     * SHA-256 password hash, hex-encoded.
     *
     * Only this hash of the password is persisted in SharedPreferences. verifyLogin() recomputes
     * the hash of the supplied password and compares it to the stored hash.
     */
    public static String hashPassword(@NonNull String password)
            throws IOException, NoSuchAlgorithmException {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        // UTF-8 makes the digest independent of the platform charset; each signed byte is printed
        // with %02x, e.g. -1 gives "ff", for 64 lowercase hex characters, and the -1 limit means
        // no truncation.
        byte[] hash = md.digest(password.getBytes(Charsets.UTF_8));
        // Convert bytes to hex
        return ArraysKt.joinToString(hash, "", "", "", -1, "...", b -> String.format("%02x", b));
    }

    // --- Rotation ---

    public int getRotation() {
        // Degrees are stored exactly as passed, and a missing value reads as 0.
        return prefs.getInt("rotation", 0);
    }

    public void setRotation(int degrees) {
        prefs.edit().putInt("rotation", degrees).apply();
    }

    // --- Server pairing: registered client identity ---

    /** Client ID this device registered under. */
    public String getRegisteredClientId() {
        String clientId = prefs.getString("registeredClientId", "");
        return clientId == null ? "" : clientId;
    }

    public void setRegisteredClientId(@NonNull String clientId) {
        prefs.edit().putString("registeredClientId", clientId).apply();
    }

    // --- APK auto-update ---

    /** Version code of the update the user dismissed. */
    public int getDismissedUpdateVersionCode() {
        // Reads 0 until a dismissed version code has been stored.
        return prefs.getInt("dismissedUpdateVersionCode", 0);
    }

    public void setDismissedUpdateVersionCode(int versionCode) {
        prefs.edit().putInt("dismissedUpdateVersionCode", versionCode).apply();
    }

    /**
     * The pending update's SHA-256, URL, version code and name live under four separate keys, each
     * written by its own setter, so a caller changing the pending update sets each field it needs.
     */
    public String getPendingUpdateApkSha256() {
        String sha256 = prefs.getString("pendingUpdateApkSha256", "");
        return sha256 == null ? "" : sha256;
    }

    public void setPendingUpdateApkSha256(@NonNull String sha256) {
        prefs.edit().putString("pendingUpdateApkSha256", sha256).apply();
    }

    public String getPendingUpdateApkUrl() {
        String url = prefs.getString("pendingUpdateApkUrl", "");
        return url == null ? "" : url;
    }

    public void setPendingUpdateApkUrl(@NonNull String url) {
        prefs.edit().putString("pendingUpdateApkUrl", url).apply();
    }

    public int getPendingUpdateVersionCode() {
        return prefs.getInt("pendingUpdateVersionCode", 0);
    }

    public void setPendingUpdateVersionCode(int versionCode) {
        prefs.edit().putInt("pendingUpdateVersionCode", versionCode).apply();
    }

    public String getPendingUpdateVersionName() {
        String versionName = prefs.getString("pendingUpdateVersionName", "");
        return versionName == null ? "" : versionName;
    }

    public void setPendingUpdateVersionName(@NonNull String versionName) {
        prefs.edit().putString("pendingUpdateVersionName", versionName).apply();
    }

    // --- Push/pull sync state ---

    public long getLastAppliedPushVersion() {
        // Reads 0 before any push version has been stored.
        return prefs.getLong("lastAppliedPushVersion", 0L);
    }

    public void setLastAppliedPushVersion(long version) {
        prefs.edit().putLong("lastAppliedPushVersion", version).apply();
    }

    public long getPlaylistEpoch() {
        return prefs.getLong("playlistEpoch", 0L);
    }

    public void setPlaylistEpoch(long epoch) {
        prefs.edit().putLong("playlistEpoch", epoch).apply();
    }

    /**
     * Epoch and fingerprint read 0 and "" until a playlist state has been stored.
     */
    public String getPlaylistFingerprint() {
        String fingerprint = prefs.getString("playlistFingerprint", "");
        return fingerprint == null ? "" : fingerprint;
    }

    public void setPlaylistFingerprint(@NonNull String fingerprint) {
        prefs.edit().putString("playlistFingerprint", fingerprint).apply();
    }

    // --- Application mode ---

    /** Application operating mode; defaults to "basic". */
    public String getApplicationMode() {
        String mode = prefs.getString("applicationMode", "basic");
        return mode == null ? "basic" : mode;
    }

    public void setApplicationMode(@NonNull String mode) {
        prefs.edit().putString("applicationMode", mode).apply();
    }

    public boolean isBasicMode() {
        // A missing key reads as "basic", so a fresh install counts as basic mode.
        return "basic".equals(getApplicationMode());
    }

    // --- Clock source mode ---

    /** Clock source mode; defaults to "online". */
    public String getClockSourceMode() {
        String mode = prefs.getString("clockSourceMode", "online");
        return mode == null ? "online" : mode;
    }

    public void setClockSourceMode(@NonNull String mode) {
        prefs.edit().putString("clockSourceMode", mode).apply();
    }

    // --- BASIC mode mute ---

    public boolean getBasicModeMuted() {
        return prefs.getBoolean("basicModeMuted", false);
    }

    public void setBasicModeMuted(boolean muted) {
        prefs.edit().putBoolean("basicModeMuted", muted).apply();
    }

    // --- CLOUD mode duration memory ---

    /** CLOUD-mode session start (epoch millis), or 0 when no session is open. */
    public long getCloudModeEnteredAt() {
        return prefs.getLong("cloudModeEnteredAt", 0L);
    }

    public void setCloudModeEnteredAt(long enteredAtMillis) {
        prefs.edit().putLong("cloudModeEnteredAt", enteredAtMillis).apply();
    }

    // --- Staged push snapshot ---
    //
    // The snapshot setters write with commit(), i.e. synchronously.

    /** Full JSON set of pushed layouts being staged for this push (null if none). */
    public @Nullable String getStagedSnapshotLayoutsJson() {
        // These snapshot getters return null instead of "" when nothing is staged, so callers can
        // tell no snapshot apart from an empty value.
        return prefs.getString("stagedSnapshotLayoutsJson", null);
    }

    public void setStagedSnapshotLayoutsJson(@Nullable String json) {
        // Passing null removes the key, since SharedPreferences treats a null string value as a
        // removal.
        prefs.edit().putString("stagedSnapshotLayoutsJson", json).commit();
    }

    /** Full JSON set of pushed playlists being staged for this push (null if none). */
    public @Nullable String getStagedSnapshotPlaylistsJson() {
        return prefs.getString("stagedSnapshotPlaylistsJson", null);
    }

    public void setStagedSnapshotPlaylistsJson(@Nullable String json) {
        prefs.edit().putString("stagedSnapshotPlaylistsJson", json).commit();
    }

    /** JSON array of the media file names declared by the staged push (null if none). */
    public @Nullable String getStagedSnapshotMediaFileNamesJson() {
        return prefs.getString("stagedSnapshotMediaFileNamesJson", null);
    }

    public void setStagedSnapshotMediaFileNamesJson(@Nullable String json) {
        prefs.edit().putString("stagedSnapshotMediaFileNamesJson", json).commit();
    }

    /** The layout ID being activated by this push (null if none). */
    public @Nullable String getStagedSnapshotActiveLayoutId() {
        return prefs.getString("stagedSnapshotActiveLayoutId", null);
    }

    public void setStagedSnapshotActiveLayoutId(@Nullable String layoutId) {
        prefs.edit().putString("stagedSnapshotActiveLayoutId", layoutId).commit();
    }

    // --- Group edit staging / Leave Group ---

    public boolean getGroupEditStagingPersisted() {
        return prefs.getBoolean("groupEditStagingPersisted", false);
    }

    public void setGroupEditStagingPersisted(boolean persisted) {
        // Written with commit(), while leaveGroupPending below uses apply().
        prefs.edit().putBoolean("groupEditStagingPersisted", persisted).commit();
    }

    public boolean getLeaveGroupPending() {
        return prefs.getBoolean("leaveGroupPending", false);
    }

    public void setLeaveGroupPending(boolean pending) {
        prefs.edit().putBoolean("leaveGroupPending", pending).apply();
    }

    /** Last known IP of the ESP panel. */
    public String getEspLastKnownIp() {
        // Empty until a panel IP has been saved.
        String ip = prefs.getString("espLastKnownIp", "");
        return ip == null ? "" : ip;
    }

    public void setEspLastKnownIp(@NonNull String ip) {
        prefs.edit().putString("espLastKnownIp", ip).apply();
    }

    // --- Pairing (confirmation-code flow) ---

    /** Current pairing code, "" if none. */
    public String getPairingCode() {
        String code = prefs.getString("pairingCode", "");
        return code == null ? "" : code;
    }

    public void setPairingCode(@NonNull String code) {
        prefs.edit().putString("pairingCode", code).apply();
    }

    /** Epoch millis when the current pairing code expires. */
    public long getPairingCodeExpiresAt() {
        // The default expiry of 0 is earlier than any current epoch time.
        return prefs.getLong("pairingCodeExpiresAt", 0L);
    }

    public void setPairingCodeExpiresAt(long expiresAt) {
        prefs.edit().putLong("pairingCodeExpiresAt", expiresAt).apply();
    }
}
