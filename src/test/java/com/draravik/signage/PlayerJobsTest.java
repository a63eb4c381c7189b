/*
 * Runs MainActivity under Robolectric and checks what the player shows: the media folder in basic
 * mode, a follower's manifest filter, the empty-folder fallback, probed video lengths, and, in
 * advance mode, the layouts, playlists, overlays and background sound that were stored earlier or
 * edited through the web server. start seeds the mode, the layout and the playlists into the app's
 * own stores before setup, then waits for the first content load, so each test begins with its
 * zones already built. Clock-driven behaviour is stepped by shifting playlistEpoch and idling the
 * looper through TestSupport. The last test covers the boot receiver's delayed launch.
 */
package com.draravik.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.util.DataSource;

import unnamed.BackgroundPlayer;
import unnamed.LayoutRepository;
import unnamed.OverlayTextView;
import unnamed.PlaybackZone;
import unnamed.PlaylistStore;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * Playlist p1 plays a.png with no duration and v.mp4 with a 99 ms duration and a volume gain
     * of 0.5; p2 plays b.png for 3000 ms.
     */
    private static final String PLAYLISTS = "[{'id':'p1','name':'One','items':[{'fileName':'a.png','fitMode':'CROP_TO_FILL'},"
            + "{'fileName':'v.mp4','durationMs':99,'fitMode':'CROP_TO_FILL','volumeGain':0.5}]},"
            + "{'id':'p2','name':'Two','items':[{'fileName':'b.png','durationMs':3000,'fitMode':'CROP_TO_FILL'}]}]";
    /**
     * A field fragment that is spliced into layout JSON: two zones split the screen into left and
     * right halves, z1 on p1 and z2 on p2, and z2 forces LETTERBOX on its items.
     */
    private static final String ZONES = "'zones':[{'id':'z1','xPct':0,'yPct':0,'wPct':50,'hPct':100,'playlistId':'p1'},"
            + "{'id':'z2','xPct':50,'yPct':0,'wPct':50,'hPct':100,'playlistId':'p2','fitModeOverride':'LETTERBOX'}]";

    /** Seeds the layout (active) and playlists through the app's stores, then starts the activity. */
    private static ActivityController<MainActivity> start(String mode, String layoutJson, String playlistsJson) throws Exception {
        // With the choreographer paused, frame callbacks wait for the tests to advance the clock
        // instead of running on their own.
        ShadowChoreographer.setPaused(true);
        new SignageSettings(RuntimeEnvironment.getApplication()).setApplicationMode(mode);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Gson gson = new Gson();
        if (layoutJson != null) {
            LayoutTemplate layout = gson.fromJson(layoutJson, LayoutTemplate.class);
            // The layout's own id is passed as the active one, so the seeded layout is the one
            // that plays.
            new LayoutRepository(controller.get()).saveLayouts(layout.getId(), List.of(layout));
        }
        if (playlistsJson != null) {
            new PlaylistStore(controller.get()).replacePlaylists(
                    gson.fromJson(playlistsJson, new TypeToken<List<Playlist>>() { }.getType()));
        }
        // The stores are filled before setup, so onCreate already finds them.
        controller.setup();
        MainActivity activity = controller.get();
        // Either probed durations or fallback text means the first content load has finished; the
        // empty-folder test only ever gets the latter.
        TestSupport.waitFor(5_000, () -> activity.getFileDurations().size() > 0 || activity.fallbackView.getText().length() > 0);
        return controller;
    }

    @Test
    public void playsTheMediaFolderInNameOrderFromTheEpochPosition() throws Exception {
        File a = TestSupport.png("a.png");
        File b = TestSupport.png("b.png");
        TestSupport.video("v.mp4", 3_000);
        SignageSettings settings = new SignageSettings(RuntimeEnvironment.getApplication());
        // The fingerprint lists each file as name:size in name order, matching the folder just
        // written, so the stored epoch carries into playback, as the index check below shows.
        settings.setPlaylistFingerprint("a.png:" + a.length() + "|b.png:" + b.length() + "|v.mp4:64");
        settings.setPlaylistEpoch(System.currentTimeMillis() - 12_000);
        ActivityController<MainActivity> controller = start("basic", null, null);
        try {
            MainActivity activity = controller.get();
            assertEquals(1, activity.getZonePlayers().size());
            PlaybackZone zone = activity.getZonePlayers().get(0);
            // Images run 10 s each when no duration is set, and the video runs its probed 3 s: 10
            // 000 + 10 000 + 3 000 = 23 000.
            assertEquals(23_000L, zone.cycleDurationMs);
            assertEquals("v.mp4", zone.items.get(2).getFile().getName());
            assertEquals(3_000L, zone.items.get(2).getDurationMs());
            // Twelve seconds into the cycle lies past a.png's 0–10 s slot and inside b.png's 10–20
            // s slot, so the index is 1.
            assertEquals(1, zone.currentIndex);
            assertEquals(View.VISIBLE, zone.imageSlotA.getVisibility());
            // Eight seconds on: b.png ends and the epoch points at the video's start.
            activity.playlistEpoch -= 8_000;
            // Idling slightly past 8 s lets the switch scheduled at the 20 s mark run.
            TestSupport.idle(8_100);
            assertEquals(2, zone.currentIndex);
            // The video plays in slot B through its BackgroundPlayer, which is ready after another
            // 100 ms of looper time.
            BackgroundPlayer player = zone.videoSlotB.getPlayer();
            assertNotNull(player);
            TestSupport.idle(100);
            assertEquals(BackgroundPlayer.STATE_READY, player.getPlaybackState());
            assertEquals(View.GONE, activity.fallbackView.getVisibility());
            // The video runs its probed 3 s, then the cycle starts over.
            activity.playlistEpoch -= 3_000;
            TestSupport.idle(3_000);
            // 20 + 3 = 23 s is the full cycle, so the position wraps to the first item.
            assertEquals(0, zone.currentIndex);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aFollowerLeavesOutFilesWhoseSizeDoesNotMatchTheLeadersManifest() throws Exception {
        File a = TestSupport.png("a.png");
        TestSupport.png("b.png");
        new SignageSettings(RuntimeEnvironment.getApplication()).setLeader(false);
        ActivityController<MainActivity> controller = start("basic", null, null);
        try {
            MainActivity activity = controller.get();
            // The manifest gives b.png 1 byte, unlike the file on disk, so only a.png should
            // survive the reload requested next.
            activity.syncManager.setLastManifest(java.util.Map.of("a.png", a.length(), "b.png", 1L));
            activity.reloadContent();
            // Waits on both the file list and the zone's items before asserting either.
            TestSupport.waitFor(5_000, () -> activity.getMediaFiles().size() == 1 && activity.getZonePlayers().get(0).items.size() == 1);
            assertEquals(List.of(a), activity.getMediaFiles());
            assertEquals(1, activity.getZonePlayers().get(0).items.size());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void anEmptyFolderShowsTheFallbackView() throws Exception {
        ActivityController<MainActivity> controller = start("basic", null, null);
        try {
            MainActivity activity = controller.get();
            assertEquals(View.VISIBLE, activity.fallbackView.getVisibility());
            // The single basic-mode zone exists but holds nothing.
            assertTrue(activity.getZonePlayers().get(0).items.isEmpty());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void videosRunTheirProbedLengthAtLeastOneSecond() throws Exception {
        TestSupport.video("short.mp4", 400);
        TestSupport.video("long.mp4", 7_000);
        File unknown = new File(TestSupport.mediaDir(), "unknown.mp4");
        // Eight bytes that probe to no length.
        java.nio.file.Files.write(unknown.toPath(), new byte[8]);
        ActivityController<MainActivity> controller = start("basic", null, null);
        try {
            MainActivity activity = controller.get();
            // 400 ms is raised to the 1 000 ms floor, 7 000 ms is kept as probed, and the
            // unreadable file gets 5 000 ms.
            assertEquals(Long.valueOf(1_000), activity.getFileDurations().get("short.mp4"));
            assertEquals(Long.valueOf(7_000), activity.getFileDurations().get("long.mp4"));
            assertEquals(Long.valueOf(5_000), activity.getFileDurations().get("unknown.mp4"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** The id of a layout or playlist that an edit path answered with ("200 {...}"). */
    private static String idOf(String answer) {
        assertTrue(answer, answer.startsWith("200 "));
        // Drops the "200 " prefix and reads only the id, which is why a playlist answer can be
        // parsed as a LayoutTemplate too.
        return new Gson().fromJson(answer.substring(4), LayoutTemplate.class).getId();
    }

    @Test
    public void aLayoutAndPlaylistsMadeThroughTheWebServerPlayInTheirZonesWithTheirFit() throws Exception {
        TestSupport.png("a.png");
        TestSupport.png("b.png");
        TestSupport.video("v.mp4", 4_000);
        ActivityController<MainActivity> controller = start("advance", null, null);
        try {
            MainActivity activity = controller.get();
            String login = "admin:admin";
            // Everything below goes through HTTP with the login string, so the activity must pick
            // up the stored changes itself.
            String layout = idOf(TestSupport.post("/api/layouts/create", "{'name':'Two'}", login));
            String one = idOf(TestSupport.post("/api/playlists/create", "{'name':'One'}", login));
            String two = idOf(TestSupport.post("/api/playlists/create", "{'name':'Two'}", login));
            assertEquals("200 {\"ok\":true}", TestSupport.post("/api/playlists/items", "{'id':'" + one
                    + "','items':[{'fileName':'a.png'},{'fileName':'v.mp4','durationMs':99}]}", login));
            TestSupport.post("/api/playlists/items", "{'id':'" + two + "','items':[{'fileName':'b.png','durationMs':3000}]}", login);
            // The placeholder ids in ZONES are swapped for the ids the server just issued.
            assertEquals("200 {\"ok\":true}", TestSupport.post("/api/layouts/zones", "{'id':'" + layout + "',"
                    + ZONES.replace("'p1'", "'" + one + "'").replace("'p2'", "'" + two + "'") + "}", login));
            TestSupport.waitFor(5_000, () -> activity.getZonePlayers().size() == 2 && activity.getZonePlayers().get(1).items.size() == 1);
            assertEquals(2, activity.getZonePlayers().size());
            PlaybackZone left = activity.getZonePlayers().get(0);
            PlaybackZone right = activity.getZonePlayers().get(1);
            assertEquals(2, left.items.size());
            // The probed 4 s replaces the 99 ms sent for v.mp4, and a.png, sent without a
            // duration, gets 10 s.
            assertEquals(4_000L, left.items.get(1).getDurationMs());
            assertEquals(10_000L, left.items.get(0).getDurationMs());
            // z2's fitModeOverride wins over the item, and LETTERBOX shows as FIT_CENTER, while
            // the left zone, whose items were sent without a fit mode, uses CENTER_CROP.
            assertEquals(FitMode.LETTERBOX, right.items.get(0).getFitMode());
            assertEquals(ImageView.ScaleType.FIT_CENTER, right.imageSlotA.getScaleType());
            assertEquals(ImageView.ScaleType.CENTER_CROP, left.imageSlotA.getScaleType());
            // xPct 50 and wPct 50 give the right zone half the screen width for both its size and
            // its left margin; on a 1 080-pixel screen both would be 540.
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) ((View) right.imageSlotA.getParent()).getLayoutParams();
            assertEquals(width / 2, place.width);
            assertEquals(width / 2, place.leftMargin);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aLeaderInBasicModeIgnoresLayouts() throws Exception {
        TestSupport.png("a.png");
        TestSupport.png("b.png");
        // The stored layout and playlists would give two zones, but basic mode plays one zone with
        // the whole folder.
        ActivityController<MainActivity> controller = start("basic", "{'id':'L','name':'Two'," + ZONES + "}", PLAYLISTS);
        try {
            MainActivity activity = controller.get();
            assertEquals(1, activity.getZonePlayers().size());
            assertEquals(2, activity.getZonePlayers().get(0).items.size());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void editsNeedTheLoginAndACredentialsChangeReplacesIt() throws Exception {
        ActivityController<MainActivity> controller = start("advance", null, null);
        try {
            String create = "{'name':'Lobby'}";
            // Missing and wrong logins both get 401 and leave the layout list empty, while reading
            // layouts needs no login.
            assertTrue(TestSupport.post("/api/layouts/create", create, null).startsWith("401 "));
            assertTrue(TestSupport.post("/api/layouts/create", create, "admin:wrong").startsWith("401 "));
            assertTrue(controller.get().layoutManager.getLayouts().isEmpty());
            assertTrue(TestSupport.get("http://127.0.0.1:8080/api/layouts").startsWith("200 "));
            assertEquals("200 {\"ok\":true}", TestSupport.post("/api/credentials", "{'username':'operator','password':'s3cret'}", "admin:admin"));
            // After the change the old login is refused and the new one can edit.
            assertTrue(TestSupport.post("/api/layouts/create", create, "admin:admin").startsWith("401 "));
            assertTrue(TestSupport.post("/api/layouts/create", create, "operator:s3cret").startsWith("200 {\"id\""));
            // Renaming an unknown id still gets a 200 answer, which reports the failure in its
            // body.
            assertEquals("200 {\"ok\":false}", TestSupport.post("/api/layouts/rename", "{'id':'missing','name':'X'}", "operator:s3cret"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void storesCreateRenameDeleteActivateAndSurviveARestart() throws Exception {
        ActivityController<MainActivity> controller = start("advance", null, null);
        LayoutRepository layouts = controller.get().layoutManager;
        PlaylistStore playlists = controller.get().playlistManager;
        LayoutTemplate first = layouts.createLayout("Lobby");
        // The name is trimmed and compared ignoring case, so " lobby " clashes with "Lobby" and
        // gets the suffix (2).
        LayoutTemplate second = layouts.createLayout(" lobby ");
        assertEquals("lobby (2)", second.getName());
        // The first layout created becomes the active one.
        assertEquals(first.getId(), layouts.getActiveLayout().getId());
        // Renaming second to LOBBY clashes with Lobby and makes it "LOBBY (2)"; first can then
        // take the plain LOBBY, since LOBBY (2) is a different name.
        assertTrue(layouts.renameLayout(second.getId(), "LOBBY"));
        assertTrue(layouts.renameLayout(first.getId(), "LOBBY"));
        assertFalse(layouts.setActiveLayout("missing"));
        // Stored with a gain of 0, this sound reads back with a gain of 1 after the restart.
        assertTrue(layouts.updateBackgroundSound(second.getId(), new BackgroundSoundConfig("m.mp4", 0f, true)));
        // Deleting the active layout leaves second as the active one after the restart.
        assertTrue(layouts.deleteLayout(first.getId()));
        // An empty name becomes "untitled playlist", so the next playlist that asks for that name
        // gets "(2)"; deleting p then leaves only q.
        Playlist p = playlists.createPlaylist("");
        Playlist q = playlists.createPlaylist("untitled playlist");
        // This item's gain of 0 also reads back as 1 after the restart.
        assertTrue(playlists.updateItems(q.getId(), List.of(new PlaylistItem("a.png", null, FitMode.LETTERBOX, false, 0f))));
        // Removing a file that no playlist holds must not throw.
        playlists.removeItemsByFileName("missing.png");
        assertTrue(playlists.deletePlaylist(p.getId()));
        // Destroying this activity and starting a new one makes both stores read back from
        // storage.
        controller.pause().stop().destroy();

        controller = start("advance", null, null);
        try {
            layouts = controller.get().layoutManager;
            assertEquals(1, layouts.getLayouts().size());
            LayoutTemplate kept = layouts.getActiveLayout();
            assertEquals("LOBBY (2)", kept.getName());
            assertEquals(1f, kept.getBackgroundSound().getVolumeGain(), 0f);
            List<Playlist> kept2 = controller.get().playlistManager.loadPlaylists();
            assertEquals(1, kept2.size());
            assertEquals("untitled playlist (2)", kept2.get(0).getName());
            assertEquals(1f, kept2.get(0).getItems().get(0).getVolumeGain(), 0f);

            // A zone or an item stored without its id or file name can't be read back: the next
            // edit fails and the stored layouts and playlists stay.
            String login = "admin:admin";
            // Right after this edit the in-memory list comes back empty.
            TestSupport.post("/api/layouts/zones", "{'id':'" + kept.getId() + "','zones':[{'xPct':0,'yPct':0,'wPct':100,'hPct':100}]}", login);
            assertTrue(layouts.getLayouts().isEmpty());
            assertTrue(TestSupport.post("/api/layouts/create", "{'name':'Hall'}", login).startsWith("500 "));
            TestSupport.post("/api/playlists/items", "{'id':'" + kept2.get(0).getId() + "','items':[{'durationMs':5}]}", login);
            assertTrue(TestSupport.post("/api/playlists/create", "{'name':'Hall'}", login).startsWith("500 "));
            android.content.Context app = RuntimeEnvironment.getApplication();
            // The preference files still hold the last readable JSON.
            assertTrue(app.getSharedPreferences("signage_layouts", Context.MODE_PRIVATE).getString("layouts_json", "").contains("LOBBY (2)"));
            assertTrue(app.getSharedPreferences("signage_playlists", Context.MODE_PRIVATE).getString("playlists_json", "").contains("untitled playlist (2)"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /** Records where an overlay places its text. */
    private static final class Recorder extends Canvas {
        /**
         * The dx of every translate, in call order; the first is where the text is drawn.
         */
        final List<Float> xs = new ArrayList<>();

        Recorder() {
            // A real bitmap backs the canvas, so the drawing calls work.
            super(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void translate(float dx, float dy) {
            xs.add(dx);
            super.translate(dx, dy);
        }
    }

    /**
     * mode serves as both the overlay's id and its loopMode; yPct places each overlay in its own
     * band.
     */
    private static String overlay(String text, String mode, String direction, String align, double yPct) {
        return "{'id':'" + mode + "','runs':[{'id':'r','text':'" + text + "','fontSizeSp':20,'color':'#FFFF00'}],'xPct':0,'yPct':" + yPct
                + ",'wPct':100,'hPct':10,'direction':'" + direction + "','speedDpPerSec':100,'loopMode':'" + mode
                + "','bgOpacity':0.5,'repeatCount':1,'textAlign':'" + align + "'}";
    }

    @Test
    public void overlaysFillInTimeTokensEachSecondAndMoveWithTheSyncedClock() throws Exception {
        TestSupport.png("a.png");
        String layout = "{'id':'L','name':'O','overlays':[" + overlay("Now {{TIME}}", "CONTINUOUS", "RIGHT_TO_LEFT", "LEFT", 0)
                + "," + overlay("x", "BOUNCE", "LEFT_TO_RIGHT", "LEFT", 20) + "," + overlay("x", "STATIC", "LEFT_TO_RIGHT", "center", 40) + "]}";
        ActivityController<MainActivity> controller = start("advance", layout, null);
        try {
            MainActivity activity = controller.get();
            List<OverlayTextView> views = new ArrayList<>();
            // Overlays are added straight to rotationContainer, so they are picked out by type
            // among its children.
            for (int i = 0; i < activity.rotationContainer.getChildCount(); i++) {
                if (activity.rotationContainer.getChildAt(i) instanceof OverlayTextView) {
                    views.add((OverlayTextView) activity.rotationContainer.getChildAt(i));
                }
            }
            assertEquals(3, views.size());
            OverlayTextView clock = views.get(0);
            // Only the CONTINUOUS overlay counts as scrolling; the BOUNCE one does not.
            assertTrue(clock.scrolling);
            assertFalse(views.get(1).scrolling);
            // The clock overlay has a relayout task queued on the main handler to refill its
            // {{TIME}} token.
            assertTrue(activity.mainHandler.hasCallbacks(clock.relayoutTask));
            TestSupport.idle(100);
            float width = clock.getWidth();
            assertTrue(width > 0);
            // Puts the synced clock one second after the epoch, so each moving overlay has run for
            // one second.
            activity.playlistEpoch = activity.getSyncedTime(System.currentTimeMillis()) - 1_000;
            float density = activity.getResources().getDisplayMetrics().density;
            Recorder canvas = new Recorder();
            clock.draw(canvas);
            // Relaid out at most once a second, so the text may be up to a second old.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            long now = activity.getSyncedTime(System.currentTimeMillis());
            String time = clock.layout.getText().toString();
            assertTrue(time, time.equals("Now " + format.format(new Date(now))) || time.equals("Now " + format.format(new Date(now - 1_000))));
            // One second at 100 dp/s: the text has come 100 dp in from the right edge.
            assertEquals(width - 100 * density, canvas.xs.get(0), 15 * density);
            // A real 1.1 s sleep moves the wall clock past a second boundary, and the idle lets
            // the queued relayout run.
            Thread.sleep(1_100);
            TestSupport.idle(1_000);
            clock.draw(new Recorder());
            assertFalse(clock.layout.getText().toString().equals(time));
            // A hundred days and half a second after the epoch the text still stands to the pixel.
            long elapsed = 100 * 86_400_000L + 500;
            long before = activity.getSyncedTime(System.currentTimeMillis());
            activity.playlistEpoch = before - elapsed;
            canvas = new Recorder();
            clock.draw(canvas);
            long late = activity.getSyncedTime(System.currentTimeMillis()) - before;
            // The scroll repeats every contentWidth + width pixels.
            double total = clock.contentWidth + width;
            // The expected x is the width minus the distance covered, taken modulo that period;
            // the difference is folded both ways, so a wrap near either end counts as zero.
            double off = Math.abs(width - (elapsed / 1000.0 * 100 * density) % total - canvas.xs.get(0)) % total;
            // At 100 dp/s the text moves 0.1 dp per ms, so a drawing delay of late ms allows late
            // × density / 10 pixels, plus 1.
            assertEquals(0, Math.min(off, total - off), late * density / 10 + 1);

            OverlayTextView bounce = views.get(1);
            activity.playlistEpoch = activity.getSyncedTime(System.currentTimeMillis()) - 1_000;
            canvas = new Recorder();
            bounce.draw(canvas);
            // A LEFT_TO_RIGHT bounce one second in sits 100 dp from the left.
            assertEquals(100 * density, canvas.xs.get(0), 15 * density);
            OverlayTextView still = views.get(2);
            canvas = new Recorder();
            still.draw(canvas);
            // A centered static overlay has its left edge plus leftOffset at (width −
            // contentWidth) / 2, within a pixel.
            assertEquals((still.getWidth() - still.contentWidth) / 2, canvas.xs.get(0) + still.leftOffset, 1);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theBackgroundSoundLoopsAtItsGainAndMutesTheItems() throws Exception {
        TestSupport.png("a.png");
        TestSupport.video("v.mp4", 4_000);
        TestSupport.png("b.png");
        TestSupport.video("bgm.mp4", 9_000);
        String layout = "{'id':'L','name':'S'," + ZONES
                + ",'backgroundSound':{'fileName':'bgm.mp4','volumeGain':0.4,'muteAll':true}}";
        ActivityController<MainActivity> controller = start("advance", layout, PLAYLISTS);
        try {
            MainActivity activity = controller.get();
            // Gives the background player 100 ms of looper time to start.
            TestSupport.idle(100);
            MediaPlayer sound = activity.getBgSound();
            assertNotNull(sound);
            assertTrue(sound.isLooping());
            assertTrue(sound.isPlaying());
            // The shadow's left volume equals the 0.4 gain.
            assertEquals(0.4f, shadowOf(sound).getLeftVolume(), 0.001f);
            for (PlaybackZone zone : activity.getZonePlayers()) {
                // muteAll mutes the first item of each zone: a.png on the left and b.png on the
                // right.
                assertTrue(zone.items.get(0).getMuted());
            }
            // An audio file is scanned too, and a layout can loop it instead.
            File music = TestSupport.video("music.mp3", 5_000);
            TestSupport.post("/api/layouts/background_sound", "{'id':'L','backgroundSound':{'fileName':'music.mp3','volumeGain':0.4}}", "admin:admin");
            // Waits for a new player object that is playing, rather than for the old one to
            // change.
            TestSupport.waitFor(5_000, () -> activity.getBgSound() != sound && activity.getBgSound() != null && activity.getBgSound().isPlaying());
            // The new player's data source is the music file's absolute path.
            assertEquals(DataSource.toDataSource(music.getAbsolutePath()), shadowOf(activity.getBgSound()).getDataSource());
            assertTrue(activity.getBgSound().isLooping());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void bootCompletedStartsThePlayerSixSecondsLaterAndFinishesTheBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // 5.9 s after the broadcast nothing has started, and the receiver's async result is still
        // open.
        TestSupport.idle(5_900);
        assertNull(shadowOf(app).getNextStartedActivity());
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).get(0);
        ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
        assertFalse(result.getFuture().isDone());
        // Crossing 6 s starts MainActivity with FLAG_ACTIVITY_NEW_TASK, which a start from a
        // receiver's context requires, and finishes the result.
        TestSupport.idle(200);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(result.getFuture().isDone());
        // A package-replaced intent delivered straight to the receiver starts nothing, even 7 s
        // later.
        receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        TestSupport.idle(7_000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
