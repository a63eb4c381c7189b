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
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import unnamed.LayoutRepository;
import unnamed.PlaylistStore;

/**
 * The host's part of a start: builds MainActivity under Robolectric and runs its main looper in step with
 * real time. Run through the README's start command (system properties media, role, leader, seconds, mode,
 * layouts, playlists, screenshot).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Frames follow the looper's clock instead of pushing it ahead.
        ShadowChoreographer.setPaused(true);
        if (System.getProperty("signage.broadcastAddress") == null) {
            System.setProperty("signage.broadcastAddress", "127.255.255.255");
        }
        Context app = RuntimeEnvironment.getApplication();
        boolean leader = !"follower".equalsIgnoreCase(System.getProperty("role", "leader"));
        SignageSettings settings = new SignageSettings(app);
        settings.setLeader(leader);
        if (!leader) {
            settings.setTargetLeaderIp(System.getProperty("leader", "127.0.0.1"));
        }
        String media = System.getProperty("media", "");
        if (!media.isEmpty()) {
            File target = new File(app.getFilesDir(), "SignageMedia");
            target.mkdirs();
            File[] files = new File(media).listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (f.isFile()) {
                    File copy = new File(target, f.getName());
                    Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    TestSupport.registerMedia(copy, mp4DurationMs(Files.readAllBytes(copy.toPath())));
                }
            }
        }
        String mode = System.getProperty("mode", "");
        if (!mode.isEmpty()) {
            settings.setApplicationMode(mode);
        }
        long seconds = Long.parseLong(System.getProperty("seconds", "30"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        seedStores(controller.get());
        controller.setup();
        long end = System.currentTimeMillis() + seconds * 1000L;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20L);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        String screenshot = System.getProperty("screenshot", "");
        if (!screenshot.isEmpty()) {
            View root = controller.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        controller.pause().stop().destroy();
    }

    /** Writes -Dlayouts (the first one active) and -Dplaylists, JSON lists, through the app's own stores. */
    static void seedStores(MainActivity activity) throws Exception {
        Gson gson = new Gson();
        String layouts = System.getProperty("layouts", "");
        if (!layouts.isEmpty()) {
            List<LayoutTemplate> list = gson.fromJson(Files.readString(Path.of(layouts)),
                    new TypeToken<List<LayoutTemplate>>() { }.getType());
            new LayoutRepository(activity).saveLayouts(list.isEmpty() ? null : list.get(0).getId(), list);
        }
        String playlists = System.getProperty("playlists", "");
        if (!playlists.isEmpty()) {
            List<Playlist> list = gson.fromJson(Files.readString(Path.of(playlists)),
                    new TypeToken<List<Playlist>>() { }.getType());
            new PlaylistStore(activity).replacePlaylists(list);
        }
    }

    /** Duration from an MP4's mvhd box, or 10 s when the file has none. */
    static int mp4DurationMs(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        for (int i = 4; i + 32 < data.length; i++) {
            if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                boolean v1 = data[i + 4] == 1;
                long timescale = b.getInt(i + (v1 ? 24 : 16)) & 0xffffffffL;
                long duration = v1 ? b.getLong(i + 28) : b.getInt(i + 20) & 0xffffffffL;
                return timescale == 0 ? 10_000 : (int) (duration * 1000 / timescale);
            }
        }
        return 10_000;
    }
}
