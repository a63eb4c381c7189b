/*
 * Runs the app on the host as a long-lived Robolectric test. System properties set the role,
 * media, mode and Wi-Fi surroundings; then MainActivity is built and its main looper is advanced,
 * about every 20 ms, by the wall-clock time that really passed, until the requested seconds are
 * over. Each turn of that loop also hands requested networks to their callbacks and starts or
 * stops the services the app asked for, keeping their controllers in static collections across
 * turns. Media durations come from the MP4 mvhd header, both for files copied at start and for
 * files that appear later. An optional PNG screenshot of the window is written before teardown.
 */
package com.draravik.signage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a start: builds MainActivity under Robolectric and runs its main looper in step with
 * real time. Run through the README's start command (system properties media, role, leader, seconds, mode,
 * screenshot).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        // App log output goes to the console, so a host run shows what the app does.
        ShadowLog.stream = System.out;
        // Frames follow the looper's clock instead of pushing it ahead.
        ShadowChoreographer.setPaused(true);
        if (System.getProperty("signage.broadcastAddress") == null) {
            // Set only when absent, so a value given on the command line wins. A loopback
            // broadcast keeps the UDP traffic on this machine.
            System.setProperty("signage.broadcastAddress", "127.255.255.255");
        }
        Context app = RuntimeEnvironment.getApplication();
        // Any role except "follower", in any letter case and including no role at all, runs as
        // Leader.
        boolean leader = !"follower".equalsIgnoreCase(System.getProperty("role", "leader"));
        SignageSettings settings = new SignageSettings(app);
        settings.setLeader(leader);
        if (!leader) {
            // Only a Follower needs a Leader address. It defaults to loopback so that a Leader on
            // the same host is found.
            settings.setTargetLeaderIp(System.getProperty("leader", "127.0.0.1"));
        }
        String media = System.getProperty("media", "");
        if (!media.isEmpty()) {
            File target = new File(app.getFilesDir(), "SignageMedia");
            target.mkdirs();
            // listFiles gives null for a path that is not a readable directory, and then nothing
            // is copied.
            File[] files = new File(media).listFiles();
            for (File f : files == null ? new File[0] : files) {
                // Subfolders are skipped and existing copies are replaced. Each copy is registered
                // with the duration read from its own bytes.
                if (f.isFile()) {
                    File copy = new File(target, f.getName());
                    Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    TestSupport.registerMedia(copy, mp4DurationMs(Files.readAllBytes(copy.toPath())));
                }
            }
        }
        // Without the property, the stored mode is written back unchanged.
        settings.setApplicationMode(System.getProperty("mode", settings.getApplicationMode()));
        host(app);
        // Files that arrive later (a Follower's downloads) get their length from the same header.
        File mediaDir = new File(app.getFilesDir(), "SignageMedia");
        // Each lookup matches against the files present at that moment, so a file added after
        // start is found on its first lookup. An unknown source or a read failure yields null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File[] present = mediaDir.listFiles();
            for (File f : present == null ? new File[0] : present) {
                if (DataSource.toDataSource(f.getAbsolutePath()).equals(source)) {
                    try {
                        return new ShadowMediaPlayer.MediaInfo(mp4DurationMs(Files.readAllBytes(f.toPath())), 50);
                    } catch (java.io.IOException e) {
                        return null;
                    }
                }
            }
            return null;
        });
        // Defaults to 30 seconds. A non-numeric value throws NumberFormatException before the
        // activity is built.
        long seconds = Long.parseLong(System.getProperty("seconds", "30"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.setup();
        long end = System.currentTimeMillis() + seconds * 1000L;
        long last = System.currentTimeMillis();
        // Each turn advances the looper by exactly the time since the previous turn, so a 1000 ms
        // delay fires after about one real second. If a sleep takes 23 ms, the looper moves 23 ms,
        // and setting last to now keeps time from being counted twice or lost.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20L);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            // Runs after the looper step, so network requests and service starts made during that
            // step are handled in the same turn.
            joinRequestedNetworks(app);
            runStartedServices(app);
            last = now;
        }
        String screenshot = System.getProperty("screenshot", "");
        if (!screenshot.isEmpty()) {
            View root = controller.get().getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. The quality value does not change
            // PNG output, since PNG is lossless.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Services still registered are destroyed after the activity, so none outlive the run.
        controller.pause().stop().destroy();
        services.values().forEach(org.robolectric.android.controller.ServiceController::destroy);
    }

    /**
     * The host's Wi-Fi and packaging: the cloudflared stand-in as the app's bundled binary, the
     * scan results named by -Dssids (comma-separated), device owner with -DdeviceOwner=true.
     */
    static void host(Context app) throws Exception {
        // A fresh temporary directory becomes the app's native library directory, so the app finds
        // the copied binary where a packaged library would be.
        File lib = Files.createTempDirectory("lib").toFile();
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        File binary = new File(lib, "libcloudflared.so");
        // The source path is relative to the JVM's working directory, so the run has to start from
        // the directory that holds stubs. setExecutable lets the app launch the copy.
        Files.copy(new File("stubs/standins/cloudflared").toPath(), binary.toPath());
        binary.setExecutable(true);
        java.util.List<android.net.wifi.ScanResult> scan = new java.util.ArrayList<>();
        // Empty entries are skipped, and each BSSID ends in the result's position:
        // "-Dssids=Hall,Office" gives two results ending in 0 and 1.
        for (String ssid : System.getProperty("ssids", "").split(",")) {
            if (!ssid.isEmpty()) scan.add(org.robolectric.shadows.ShadowScanResult.newInstance(ssid, "00:00:00:00:00:0" + scan.size(), "", -50, 2412));
        }
        shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setScanResults(scan);
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (Boolean.getBoolean("deviceOwner")) {
            shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class))
                    .setDeviceOwner(new android.content.ComponentName(app, SignageDeviceAdminReceiver.class));
        }
    }

    /**
     * Keyed by service class name and kept across loop turns, so a repeated start of a running
     * service reuses its instance.
     */
    private static final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();

    /** The host starts the services the app asked for (from the manifest) and stops those it stopped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void runStartedServices(Context app) throws Exception {
        android.content.Intent intent;
        // Every pending start is drained. The first one for a class creates the service, and every
        // request, the first included, delivers onStartCommand with its own intent.
        while ((intent = shadowOf((android.app.Application) app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            org.robolectric.android.controller.ServiceController<?> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // Flags 0 and start id 1 on every call; the start id never increases.
            controller.withIntent(intent).startCommand(0, 1);
        }
        // A stop request destroys and forgets the controller. A stop for a service never started
        // here is ignored.
        while ((intent = shadowOf((android.app.Application) app).getNextStoppedService()) != null) {
            org.robolectric.android.controller.ServiceController<?> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        // A service that stopped itself is destroyed as well. Removal goes through the iterator
        // because the map is being walked.
        for (java.util.Iterator<org.robolectric.android.controller.ServiceController<?>> it = services.values().iterator(); it.hasNext(); ) {
            org.robolectric.android.controller.ServiceController<?> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                it.remove();
            }
        }
    }

    /**
     * Callbacks that have already been given a network, kept across turns so each one receives
     * onAvailable only once.
     */
    private static final java.util.Set<Object> joined = new java.util.HashSet<>();

    /** A requested network (the panel's access point) becomes available; its connections go out through the JVM. */
    static void joinRequestedNetworks(Context app) {
        for (android.net.ConnectivityManager.NetworkCallback callback
                : shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).getNetworkCallbacks()) {
            // add returns false for a known callback, which skips it.
            if (joined.add(callback)) {
                // Network ids start at 101 and grow with the set, giving each callback a distinct
                // network. Its connections use the JVM's own URL handling.
                callback.onAvailable(new android.net.Network(100 + joined.size()) {
                    @Override
                    public java.net.URLConnection openConnection(java.net.URL url) throws java.io.IOException {
                        return url.openConnection();
                    }
                });
            }
        }
    }

    /** Duration from an MP4's mvhd box, or 10 s when the file has none. */
    static int mp4DurationMs(byte[] data) {
        // The scan starts at 4 because a box's type follows its 4-byte size.
        ByteBuffer b = ByteBuffer.wrap(data);
        for (int i = 4; i + 32 < data.length; i++) {
            if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                // The version byte after the type picks the layout. Version 1 stores 8-byte times,
                // which puts the timescale at offset 24 and an 8-byte duration at 28. Version 0
                // has the timescale at 16 and the duration at 20.
                boolean v1 = data[i + 4] == 1;
                // Both 4-byte fields are read as unsigned by masking with 0xffffffff.
                long timescale = b.getInt(i + (v1 ? 24 : 16)) & 0xffffffffL;
                long duration = v1 ? b.getLong(i + 28) : b.getInt(i + 20) & 0xffffffffL;
                // The duration in timescale units is scaled to milliseconds: timescale 600 and
                // duration 3000 give 5000 ms. A zero timescale falls back to 10 s instead of
                // dividing by zero.
                return timescale == 0 ? 10_000 : (int) (duration * 1000 / timescale);
            }
        }
        return 10_000;
    }
}
