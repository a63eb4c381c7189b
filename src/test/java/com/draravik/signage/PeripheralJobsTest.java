/*
 * Drives the remote tunnel, update and ESP panel jobs end to end: RemoteTunnelService running and
 * restarting cloudflared, the update check running through UpdateDownloadService to an install or
 * a deleted APK, and MainActivity's panel scan, Wi-Fi setup and clock sync against an EspPanel
 * server. setUp publishes a fresh CloudConsole's address in signage.cloud.base before any app code
 * runs, and tearDown closes any activity before it stops the console. Outcomes are read from
 * shadows, from static service fields and from log lines matched by logged.
 */
package com.draravik.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

import kotlin.Unit;
import standins.CloudConsole;
import standins.EspPanel;
import unnamed.MainActivityTask;
import unnamed.WifiSetupAction;

/** Remote tunnel, update and ESP8266 panel jobs against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudConsole console;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        // The console is built with 0 and then asked for base(), so the app's cloud requests go to
        // whatever address this console reports.
        console = new CloudConsole(0);
        System.setProperty("signage.cloud.base", console.base());
    }

    @After
    public void tearDown() {
        // Only the activity tests assign this field; the tunnel test keeps its service controller
        // in a local variable, so this check skips it.
        if (controller != null) controller.pause().stop().destroy();
        console.stop();
        System.clearProperty("signage.cloud.base");
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** The host's part: the installed app's native library folder holds the cloudflared stand-in. */
    private void installCloudflared() throws Exception {
        File dir = Files.createTempDirectory("lib").toFile();
        // Each call makes a new temp directory, so tests never share or overwrite a binary
        // installed earlier.
        app.getApplicationInfo().nativeLibraryDir = dir.getPath();
        File binary = new File(dir, "libcloudflared.so");
        Files.copy(Paths.get("stubs/standins/cloudflared"), binary.toPath());
        binary.setExecutable(true);
    }

    @Test
    public void tunnelRunsCloudflaredWithTheTokenRestartsItAfterAnExitAndStopsOnDestroy() throws Exception {
        installCloudflared();
        // The token must be saved before the service starts; the next test shows that without one
        // it stops at once.
        new SignageSettings(app).setRemoteToken("tok-7");
        ServiceController<RemoteTunnelService> controller = Robolectric.buildService(RemoteTunnelService.class).create().startCommand(0, 1);
        RemoteTunnelService service = controller.get();
        // Waiting for the registration line first means the command-line echo asserted next has
        // already been logged.
        TestSupport.waitFor(5_000, () -> logged("RemoteTunnelService", "INF tunnel connection 1 registered"));
        assertTrue(logged("RemoteTunnelService", "cloudflared stand-in: tunnel run --dns-resolver-addrs 1.1.1.1:53"
                + " --dns-resolver-addrs 8.8.8.8:53 --token tok-7"));
        assertEquals("connecting", RemoteTunnelService.status);
        Process first = service.tunnelProcess;
        // Killing the process from outside makes the service start a new one; the wait ends when
        // tunnelProcess points at a different object.
        first.destroy();
        TestSupport.waitFor(10_000, () -> service.tunnelProcess != first);
        assertTrue(service.tunnelProcess != first && service.tunnelProcess.isAlive());
        // Destroying the service must end both its loop thread and the process it started last,
        // and must set the static status to "stopped".
        controller.destroy();
        service.tunnelThread.join(5_000);
        assertFalse(service.tunnelThread.isAlive());
        assertFalse(service.tunnelProcess.isAlive());
        assertEquals("stopped", RemoteTunnelService.status);
    }

    @Test
    public void tunnelWithoutATokenStopsAtOnce() throws Exception {
        installCloudflared();
        RemoteTunnelService service = Robolectric.buildService(RemoteTunnelService.class).create().startCommand(0, 1).get();
        // With no saved token the service calls stopSelf during startCommand and never creates its
        // loop thread.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.tunnelThread);
    }

    /** Starts the download service the way Android does, from the intent the app started it with. */
    private void runDownloadService() throws Exception {
        // peek leaves the intent queued, so getNextStartedService can take it on the next line.
        TestSupport.waitFor(5_000, () -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(UpdateDownloadService.class.getName(), intent.getComponent().getClassName());
        UpdateDownloadService.downloadState = "idle"; // a fresh process (tests share the static)
        Robolectric.buildService(UpdateDownloadService.class, intent).create().startCommand(0, 1);
        TestSupport.waitFor(5_000, () -> UpdateDownloadService.downloadState.matches("verified|failed"));
    }

    @Test
    public void bootCheckDownloadsVerifiesAndSilentlyInstallsTheUpdateAsDeviceOwner() throws Exception {
        byte[] apk = "stand-in apk v2".getBytes();
        // The console offers version 2 together with the SHA-256 of the bytes it serves, so
        // verification can pass.
        console.update(2, apk, CloudConsole.sha256(apk));
        // Making the app's admin receiver the device owner is what lets the install run without a
        // prompt, as the log lines checked below show.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, SignageDeviceAdminReceiver.class));
        // Nothing else starts the check here: setting up the activity must contact the console and
        // start the download service.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        runDownloadService();
        assertEquals("verified", UpdateDownloadService.downloadState);
        assertEquals(2, new SignageSettings(app).getPendingUpdateVersionCode());
        // Robolectric's installer answers the commit at once; the receiver logs that result.
        TestSupport.waitFor(5_000, () -> logged("UpdateManager", "silent install result: status="));
        assertTrue(logged("UpdateManager", "silent install committed (session"));
        assertTrue(logged("UpdateManager", "silent install result: status="));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof InstallResultReceiver));
    }

    @Test
    public void aChecksumMismatchDeletesTheApk() throws Exception {
        SignageSettings settings = new SignageSettings(app);
        byte[] apk = "stand-in apk v2".getBytes();
        // The console's checksum and the one passed to handleUpdate agree with each other but not
        // with the bytes, so the download's own hash check rejects the file.
        console.update(2, apk, "00".repeat(32));
        UpdateManager.handleUpdate(app, settings, 2, "2.0", "https://console.example/apk/update.apk", "00".repeat(32));
        runDownloadService();
        assertEquals("failed", UpdateDownloadService.downloadState);
        assertFalse(UpdateManager.updateApkFile(app).exists());
    }

    @Test
    public void panelWifiSetupPostsTheTvNetworkOnceRtcSetPostsTheTimeAndTheScanListsPanels() throws Exception {
        EspPanel panel = new EspPanel(0);
        System.setProperty("signage.esp.base", panel.base());
        try {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            WifiManager wifi = app.getSystemService(WifiManager.class);
            shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("DraravikRTC-01", "b1", "", 0, 2412),
                    ShadowScanResult.newInstance("Home", "b2", "", 0, 2412)));
            // Of the two scan results only the panel's SSID comes back; the home network is
            // filtered out.
            assertEquals(List.of("DraravikRTC-01"), new MainActivityTask(activity, 10).invoke());

            List<String> results = new CopyOnWriteArrayList<>();
            // The arguments are the panel's SSID, the home network's SSID and password, and a
            // callback that takes a success flag and a message.
            new WifiSetupAction(activity).invoke("DraravikRTC-01", "Home", "pw", (a, b) -> {
                results.add(a + " " + b);
                return Unit.INSTANCE;
            });
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            // The setup action asked the connectivity service for a network and left this callback
            // registered; the test plays the system's part.
            ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
            // The host joined the panel's access point; connections on it go out through the JVM.
            callback.onAvailable(new android.net.Network(7) {
                @Override
                public java.net.URLConnection openConnection(java.net.URL url) throws java.io.IOException {
                    return url.openConnection();
                }
            });
            TestSupport.waitFor(5_000, () -> !results.isEmpty());
            // A later onUnavailable must not add a second result; the idle gives it the time to do
            // so before the list is compared.
            callback.onUnavailable();
            TestSupport.idle(100);
            assertEquals(List.of("true Sent Wi-Fi credentials to DraravikRTC-01 -- it will rejoin your network shortly"), results);
            assertEquals(List.of("POST /wifi {\"ssid\":\"Home\",\"password\":\"pw\"}"), panel.requests);

            results.clear();
            // Strips the scheme, which leaves the host and port that the RTC handler takes as its
            // address.
            String ip = panel.base().substring("http://".length());
            // The cast gives the lambda Kotlin's two-argument function type, so it fits the
            // handler's callback parameter.
            new EspRtcSyncHandler(activity).invoke(ip, 1234L, (kotlin.jvm.functions.Function2<Object, Object, Object>) (a, b) -> {
                results.add(a + " " + b);
                return Unit.INSTANCE;
            });
            TestSupport.waitFor(5_000, () -> !results.isEmpty());
            assertEquals(List.of("true RTC time updated"), results);
            assertEquals("POST /rtc {\"epochMillis\":1234}", panel.requests.get(1));
        } finally {
            panel.stop();
            System.clearProperty("signage.esp.base");
        }
    }
}
