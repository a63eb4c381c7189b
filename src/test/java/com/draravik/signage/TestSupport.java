/*
 * Creates media fixtures under the app's files folder, registers video durations with
 * Robolectric's shadowed player and retriever, drives the main looper with the Choreographer
 * paused, and makes HTTP calls that return the status and body as one "code body" string. Every
 * file helper goes through mediaDir, so the folder exists before any write.
 */
package com.draravik.signage;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Helpers shared by the Robolectric tests: media files, the looper clock and HTTP calls. */
final class TestSupport {
    private TestSupport() {
    }

    /** The app's media folder, created. */
    static File mediaDir() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "SignageMedia");
        // mkdirs gives false when the folder already exists, so its result is not checked.
        dir.mkdirs();
        return dir;
    }

    /** Writes a small PNG into the media folder. */
    static File png(String name) throws IOException {
        File file = new File(mediaDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4×4 bitmap; PNG is lossless, so the quality of 100 has no effect.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Writes a stand-in video file and tells the shadowed player and retriever its length. */
    static File video(String name, int durationMs) throws IOException {
        File file = new File(mediaDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Sixty-four zero bytes: the shadows answer from the info registered below, not from
            // the file's content.
            out.write(new byte[64]);
        }
        registerMedia(file, durationMs);
        return file;
    }

    /** The host's media framework: tells the shadowed player and retriever a video's length. */
    static void registerMedia(File file, int durationMs) {
        // Keyed by absolute path, so the code under test must open this same path for the shadows
        // to find the duration.
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
    }

    /** Runs the main looper for the given time; frames follow the looper's clock. */
    static void idle(long millis) {
        ShadowChoreographer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits in real time for background work, running the main looper in step meanwhile. */
    static void waitFor(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        // Wall-clock deadline, since the background work runs in real time and not on the looper's
        // fake clock.
        long end = System.currentTimeMillis() + millis;
        // Returns quietly on timeout, so callers must check their condition again afterwards.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Each 20 ms of real sleep is matched by 20 ms of looper time; waitFor(1000, ...) runs
            // at most about 50 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** GETs a URL; returns "code body". */
    static String get(String url) throws IOException {
        return answer((HttpURLConnection) new URL(url).openConnection());
    }

    /** POSTs a body to a path of the device's web server with a login ("user:password", null for none); returns "code body". */
    static String post(String path, String body, String login) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        if (login != null) {
            // Basic auth: the login in UTF-8, Base64-encoded, so "a:b" becomes "Basic YTpi".
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        }
        // With output enabled, HttpURLConnection sends the request as a POST.
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return answer(conn);
    }

    private static String answer(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // For a status of 400 or more getInputStream throws, so the error stream is read instead;
        // it can be null, which gives an empty body, e.g. "404 ".
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return code + " " + body;
    }
}
