/*
 * Robolectric tests that run MainActivity in cloud mode against a local CloudConsole HTTP server.
 * Its base URL replaces the cloud placeholder hosts through signage.cloud.base. Each test sets up
 * SignageSettings before start, drives the console, and waits with TestSupport.waitFor for
 * background threads. It then checks settings, the activity and the request lines the console
 * records as "METHOD path body". setUp and tearDown bracket every test, so each starts with a
 * fresh console and property.
 */
package com.draravik.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standins.CloudConsole;
import unnamed.ActivityTask;
import unnamed.WifiSetupAction;

/** Fleet pairing, licence poll, group sync and push, leave group and unpair against the console stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private CloudConsole console;
    /**
     * Null when a test never started the activity, which tearDown checks for.
     */
    private ActivityController<MainActivity> controller;
    private SignageSettings settings;

    @Before
    public void setUp() throws Exception {
        // Sends Log output to stdout so the background threads' logs show in the test output.
        ShadowLog.stream = System.out;
        settings = new SignageSettings(RuntimeEnvironment.getApplication());
        console = new CloudConsole(0);
        // From here on every cloud placeholder host, and device.example, resolves to this console.
        System.setProperty("signage.cloud.base", console.base());
        // Cloud mode is stored before the activity starts, so start-up runs the pairing and sync
        // jobs.
        settings.setApplicationMode("cloud");
    }

    @After
    public void tearDown() {
        // The activity is taken down in lifecycle order before the console stops, so its jobs stop
        // using the console first.
        if (controller != null) controller.pause().stop().destroy();
        console.stop();
        // Cleared so later tests resolve URLs unchanged.
        System.clearProperty("signage.cloud.base");
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Stores a token and domain so the activity starts as paired, and has the console answer the
     * group call for that domain with the given JSON.
     */
    private void paired(String domain) {
        settings.setRemoteToken("tok-1");
        settings.setRemoteDomain(domain);
        console.group(domain, "{\"clientId\":\"c-1\",\"sessionSecret\":\"s-1\",\"groupId\":\"g-1\"}");
    }

    /** The licence poll has stored its answer and sleeps until its next attempt. */
    private static boolean licencePollSleeps() {
        // True when some TIMED_WAITING thread has a DispatchRunnable frame on its stack.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.TIMED_WAITING
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals("unnamed.DispatchRunnable")));
    }

    private boolean requested(String line) {
        // Holds the list's monitor while reading, as the rollback test does when it scans the
        // list.
        synchronized (console.requests) {
            return console.requests.contains(line);
        }
    }

    @Test
    public void pairingCodeIsRegisteredShownAndAClaimStartsTheTunnelWhileTheLicenceIsRefused() throws Exception {
        MainActivity activity = start();
        // Waits for both sides: the console must register a code and the activity must show it.
        TestSupport.waitFor(5_000, () -> console.lastCode() != null && activity.currentPairingCode() != null);
        String code = console.lastCode();
        // The code itself is the failure message, so a bad code shows in the report.
        assertTrue(code, code.matches("[A-Z0-9]{8}"));
        assertEquals(code, activity.currentPairingCode());
        console.claim(code, "tv1.example", "tok-1");
        // The claim gives client-1; the test allows 10 s for the pairing thread to store it.
        TestSupport.waitFor(10_000, () -> settings.getRegisteredClientId().equals("client-1"));
        assertEquals("tok-1", settings.getRemoteToken());
        assertEquals("tv1.example", settings.getRemoteDomain());
        // A claimed device keeps no pairing code.
        assertEquals("", settings.getPairingCode());
        // The tunnel service is expected to be the first service started after the claim.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RemoteTunnelService.class.getName(), service.getComponent().getClassName());
        // The console answered the licence poll without a key: the device stays in its trial.
        assertEquals("client-1", settings.getRegisteredClientId());
        assertFalse(LicenseManager.isLicensed());
    }

    @Test
    public void anExpiredCodeIsReplacedAndFifteenMinutesUnclaimedRollsBackToAdvance() throws Exception {
        settings.setPairingCode("OLDCODE1");
        // An expiry 1 ms in the past forces start-up to register a fresh code.
        settings.setPairingCodeExpiresAt(System.currentTimeMillis() - 1);
        MainActivity activity = start();
        TestSupport.waitFor(5_000, () -> console.lastCode() != null);
        assertNotEquals("OLDCODE1", console.lastCode());
        TestSupport.waitFor(5_000, () -> console.lastCode().equals(activity.currentPairingCode()));
        assertEquals(console.lastCode(), activity.currentPairingCode());
        controller.pause().stop().destroy();
        // The first activity and its code job are stopped before the rollback half, so they cannot
        // register again.
        activity.fleetPairing.cancelPairingCode();

        // 15 * 60 * 1000 = 900000 ms, the span after which unclaimed cloud mode must roll back.
        settings.setCloudModeEnteredAt(System.currentTimeMillis() - 15 * 60 * 1000L);
        // Only requests after this index, made by the second activity, are checked.
        int before = console.requests.size();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(5_000, () -> settings.getApplicationMode().equals("advance"));
        assertEquals("advance", settings.getApplicationMode());
        assertEquals(0L, settings.getCloudModeEnteredAt());
        assertEquals("", settings.getPairingCode());
        synchronized (console.requests) {
            // The rollback happens without registering another code.
            assertFalse(console.requests.subList(before, console.requests.size()).stream().anyMatch(r -> r.startsWith("POST /pair/register")));
        }
    }

    @Test
    public void groupSyncStoresTheGroupStateAndANewerPushPullsFromTheSourceDevice() throws Exception {
        File sourceDir = Files.createTempDirectory("source").toFile();
        Files.write(new File(sourceDir, "b.png").toPath(), new byte[] {1, 2, 3});
        int port;
        // Port 0 picks a free port, which is closed again so the web server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        paired("tv1.example");
        MainActivity activity = start();
        // The first sync and the first licence poll (both at start) are done before the console's answer changes.
        TestSupport.waitFor(5_000, () -> "c-1".equals(settings.getRegisteredClientId()) && licencePollSleeps());
        // The source device is a SignageWebServer serving sourceDir, with empty suppliers and maps
        // for the parts this test does not use.
        SignageWebServer source = new SignageWebServer(port, sourceDir, activity.layoutManager, activity.playlistManager,
                settings, () -> null, () -> null, Map.of(), new WifiSetupAction(activity), new EspRtcSyncHandler(activity));
        source.start(5000, true);
        try {
            // device.example resolves to the console, which the test points at the local source
            // server, so the pull's requests are recorded there.
            console.tunnel("http://127.0.0.1:" + port);
            // Version 3 is newer than the stored push version, so the next sync must pull.
            console.group("tv1.example", "{\"clientId\":\"c-9\",\"sessionSecret\":\"s-9\",\"groupId\":\"g-2\",\"groupPush\":"
                    + "{\"version\":3,\"sourceDeviceDomain\":\"device.example\",\"peers\":[{\"domain\":\"device.example\"}]}}");
            // Lets one group-sync interval pass so the next sync runs with the new answer.
            TestSupport.idle(activity.getGroupSyncIntervalMs());
            File pulled = new File(TestSupport.mediaDir(), "b.png");
            TestSupport.waitFor(10_000, () -> settings.getLastAppliedPushVersion() == 3L);
            assertEquals(3L, settings.getLastAppliedPushVersion());
            assertTrue(pulled.exists());
            // The pull fetched the layouts, the file list and the file itself.
            assertTrue(requested("GET /api/layouts") && requested("GET /api/files") && requested("GET /media/b.png"));
            assertEquals("c-9", settings.getRegisteredClientId());
            assertEquals("s-9", settings.getSessionSecret());
            assertEquals("g-2", settings.getGroupId());
        } finally {
            source.stop();
        }
        // The console forgot the device: the next sync resets the pairing and a fresh code is registered.
        console.forget("tv1.example");
        // After one more interval the next sync finds the device unknown.
        TestSupport.idle(activity.getGroupSyncIntervalMs());
        TestSupport.waitFor(10_000, () -> console.lastCode() != null);
        assertEquals("", settings.getRemoteToken());
        assertEquals("", settings.getRemoteDomain());
        assertNotNull(console.lastCode());
    }

    @Test
    public void aFailedOrRejectedLeaveStaysPendingAndTheNextSyncRetriesIt() throws Exception {
        // With the console stopped, the leave fails on the connection.
        console.stop();
        int port = Integer.parseInt(console.base().substring(console.base().lastIndexOf(':') + 1));
        paired("tv1.example");
        settings.setGroupId("g-1");
        MainActivity activity = start();
        new ActivityTask(activity, 27).invoke(); // the web server's /api/group/leave
        // The group id is cleared locally at once, even though the request fails.
        assertEquals("", settings.getGroupId());
        TestSupport.waitFor(5_000, () -> ShadowLog.getLogsForTag("FleetPairing").stream()
                .anyMatch(l -> l.msg.startsWith("leave-group failed")));
        assertTrue(settings.getLeaveGroupPending());

        // A console that answers with an error status rejects the leave, from the menu and from the sync.
        List<String> rejected = new CopyOnWriteArrayList<>();
        // Binds the freed port so the same base URL now reaches a server that answers every path
        // with 503 and no body (length -1).
        HttpServer rejecting = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        rejecting.createContext("/", ex -> {
            rejected.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        rejecting.start();
        try {
            new ActivityTask(activity, 27).invoke();
            // The first rejection comes from the menu action.
            TestSupport.waitFor(5_000, () -> rejected.contains("/device/leave-group"));
            TestSupport.idle(activity.getGroupSyncIntervalMs());
            // The second rejection comes from the sync retry. The wait also needs no PairingTask
            // thread still running, so the pending flag is read after that sync has finished.
            TestSupport.waitFor(10_000, () -> Collections.frequency(rejected, "/device/leave-group") == 2 && Thread.getAllStackTraces().values().stream()
                    .noneMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("unnamed.PairingTask"))));
        } finally {
            rejecting.stop(0);
        }
        assertEquals(2, Collections.frequency(rejected, "/device/leave-group"));
        assertTrue(settings.getLeaveGroupPending());
        assertEquals("", settings.getGroupId());

        // A new console on the same port means the base property still matches.
        console = new CloudConsole(port);
        TestSupport.idle(activity.getGroupSyncIntervalMs());
        // The retried leave now succeeds and clears the pending flag.
        TestSupport.waitFor(10_000, () -> requested("POST /device/leave-group {\"domain\":\"tv1.example\"}")
                && !settings.getLeaveGroupPending());
        assertFalse(settings.getLeaveGroupPending());
        // With the leave done, the sync goes on to the group answer and the licence poll.
        TestSupport.waitFor(5_000, () -> settings.getRegisteredClientId().equals("c-1"));
        assertTrue(requested("GET /license?domain=tv1.example"));
    }

    @Test
    public void unpairTellsTheConsoleResetsThePairingErasesTheContentAndShowsAFreshCode() throws Exception {
        // Puts a media file in the storage directory so the erase has something to delete.
        TestSupport.png("a.png");
        paired("tv1.example");
        settings.setRegisteredClientId("c-1");
        MainActivity activity = start();
        activity.getPlaylistManager().createPlaylist("Lobby");
        activity.getLayoutManager().createLayout("Main");
        // Task 19 shows the unpair dialog; its positive button starts the unpair.
        new ActivityTask(activity, 19).invoke();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(10_000, () -> console.lastCode() != null && activity.currentPairingCode() != null);
        assertTrue(requested("POST /device/unpair {\"domain\":\"tv1.example\"}"));
        assertEquals("", settings.getRemoteToken());
        assertEquals("", settings.getRegisteredClientId());
        assertEquals(console.lastCode(), activity.currentPairingCode());
        // The erase runs on a background thread, so the test waits until the storage directory is
        // empty.
        TestSupport.waitFor(5_000, () -> activity.getStorageDir().list().length == 0);
        assertEquals(0, activity.getStorageDir().list().length);
        assertTrue(activity.getPlaylistManager().loadPlaylists().isEmpty());
        assertTrue(activity.getLayoutManager().getLayouts().isEmpty());
    }
}
