/*
 * Runs Leader and Follower behaviour of MainActivity on one host over loopback. It covers HTTP
 * media serving with ranges and NSD registration, a Follower mirroring a Leader's folder and
 * resyncing on a broadcast, NSD discovery filtering, clock sync against a UDP responder while HTTP
 * is unreachable, and the peer mesh's beacon table and relay choice. Role and target are written
 * to SignageSettings before each activity is built, so startup sees them. Servers bind port 8080
 * and the clock responder 8990, and each test releases its sockets and controllers in finally so
 * the next test can bind again.
 */
package com.draravik.signage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.LeaderCandidate;
import unnamed.PeerRecord;

@RunWith(RobolectricTestRunner.class)
public class LeaderFollowerTest {

    /**
     * The discovery test keeps the returned instance to read the target the activity stores later.
     */
    private static SignageSettings settings(boolean leader, String targetIp) {
        SignageSettings s = new SignageSettings(RuntimeEnvironment.getApplication());
        s.setLeader(leader);
        s.setTargetLeaderIp(targetIp);
        return s;
    }

    private static HttpURLConnection open(String path, String range) throws Exception {
        // openConnection does not connect. The request goes out when the response code or body is
        // first read, with the Range header already set.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    /** Leader start: serves media (whole and by range), refuses names outside the folder, registers with NSD. */
    @Test
    public void leaderServesMediaByRangeAndRegistersItsService() throws Exception {
        File png = TestSupport.png("blue sky.png");
        byte[] bytes = Files.readAllBytes(png.toPath());
        settings(true, "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // The space travels as %20, so the server must decode the path before looking up the
            // file.
            HttpURLConnection whole = open("/media/blue%20sky.png", null);
            assertEquals(200, whole.getResponseCode());
            assertArrayEquals(bytes, whole.getInputStream().readAllBytes());
            // An open-ended range from byte 10: a 300-byte file yields 206, "bytes 10-299/300" and
            // a 290-byte body.
            HttpURLConnection part = open("/media/blue%20sky.png", "bytes=10-");
            assertEquals(206, part.getResponseCode());
            assertEquals("bytes 10-" + (bytes.length - 1) + "/" + bytes.length, part.getHeaderField("Content-Range"));
            assertEquals(bytes.length - 10, part.getInputStream().readAllBytes().length);
            // Encoded "../" segments that would leave the media folder must be refused with 403
            // rather than resolved.
            assertTrue(TestSupport.get("http://127.0.0.1:8080/media/..%2F..%2Fshared_prefs").startsWith("403 "));
            assertTrue(TestSupport.get("http://127.0.0.1:8080/api/mode_state").contains("\"applicationMode\""));

            NsdManager nsd = (NsdManager) controller.get().getSystemService(Context.NSD_SERVICE);
            ShadowNsdManager shadow = shadowOf(nsd);
            // A probe with the same name and type looks up the listener the activity registered.
            // The Leader's name carries the device model.
            NsdServiceInfo probe = new NsdServiceInfo();
            probe.setServiceName("SignageLeader_" + Build.MODEL);
            probe.setServiceType(SyncManager.serviceType);
            NsdServiceInfo registered = shadow.getRegisteredServiceInfo(shadow.getRegistrationListener(probe));
            assertEquals(8080, registered.getPort());
            assertTrue(registered.getAttributes().containsKey("clientId"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Follower start: resumes a .part download by range, takes a name with a space, removes stale media once
     * all downloads succeeded, takes the Leader's durations; a content-changed broadcast triggers a new pull.
     */
    @Test
    public void followerMirrorsLeaderMediaAndResyncsOnBroadcast() throws Exception {
        // The Leader's folder lives in the cache directory, apart from the Follower's media
        // folder.
        File leaderDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "leader");
        leaderDir.mkdirs();
        File red = TestSupport.png("red.png");
        File sky = TestSupport.png("blue sky.png");
        // TestSupport.png creates files in the media folder, so these two are moved out and exist
        // only on the Leader.
        Files.move(red.toPath(), new File(leaderDir, "red.png").toPath());
        Files.move(sky.toPath(), new File(leaderDir, "blue sky.png").toPath());
        byte[] redBytes = Files.readAllBytes(new File(leaderDir, "red.png").toPath());
        File mine = TestSupport.mediaDir();
        // A partial file holding the first 20 bytes of red.png. The finished file must equal the
        // Leader's bytes, which shows the rest was fetched from offset 20 onward.
        Files.write(new File(mine, "red.png.part").toPath(), java.util.Arrays.copyOf(redBytes, 20));
        TestSupport.png("old.png");
        settings(false, "127.0.0.1");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity follower = controller.get();
        SignageWebServer leader = null;
        try {
            // Set on the activity before setup so that the Leader server below can be built on the
            // same repositories.
            follower.layoutManager = new unnamed.LayoutRepository(follower);
            follower.playlistManager = new unnamed.PlaylistStore(follower);
            // The Leader serves leaderDir and reports red.png at 3000 ms; the Follower must take
            // that value into leaderDurations.
            leader = new SignageWebServer(8080, leaderDir, follower.layoutManager, follower.playlistManager,
                    new SignageSettings(follower), () -> null, () -> Collections.singletonMap("red.png", 3000L),
                    Collections.emptyMap(), new unnamed.WifiSetupAction(follower), new EspRtcSyncHandler(follower));
            // Started before the Follower's setup, so the Follower's first pull finds a server.
            leader.start(5000, true);
            controller.setup();
            // old.png is removed only once all downloads succeeded, so its absence together with
            // both files and the duration shows the whole pull completed.
            TestSupport.waitFor(20_000, () -> new File(mine, "blue sky.png").exists() && !new File(mine, "old.png").exists()
                    && Long.valueOf(3000L).equals(follower.leaderDurations.get("red.png")));
            assertArrayEquals(redBytes, Files.readAllBytes(new File(mine, "red.png").toPath()));
            assertTrue(new File(mine, "blue sky.png").exists());
            assertFalse(new File(mine, "old.png").exists());
            assertFalse(new File(mine, "red.png.part").exists());
            assertEquals(Long.valueOf(3000L), follower.leaderDurations.get("red.png"));
            assertEquals("Synced!", ShadowToast.getTextOfLatestToast());

            // A file added on the Leader after the first pull. The broadcast must start another
            // pull that fetches it.
            Files.copy(new File(leaderDir, "red.png").toPath(), new File(leaderDir, "new.png").toPath());
            follower.syncManager.broadcastContentChanged(8080);
            TestSupport.waitFor(15_000, () -> new File(mine, "new.png").exists());
            assertTrue(new File(mine, "new.png").exists());
        } finally {
            controller.pause().stop().destroy();
            // leader stays null if construction failed, hence the guard.
            if (leader != null) leader.stop();
        }
    }

    /** Discovery: only a resolved Leader of this client (or of none) is offered; the own name is skipped. */
    @Test
    public void discoveryOffersResolvedLeadersOfItsClient() throws Exception {
        SignageSettings s = settings(false, "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            MainActivity follower = controller.get();
            // Discovery is started directly. The first listener for the service type is the one
            // the sync manager registered.
            follower.syncManager.beginServiceDiscovery();
            ShadowNsdManager nsd = shadowOf((NsdManager) follower.getSystemService(Context.NSD_SERVICE));
            NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners(SyncManager.serviceType).get(0);

            NsdServiceInfo own = service("SignageLeader_" + Build.MODEL, "");
            discovery.onServiceFound(own);
            // No resolve listener for the device's own Leader name means it is skipped before
            // resolving.
            assertNull(nsd.getResolveListeners(own));

            NsdServiceInfo other = service("SignageLeader_OtherClient", "someone-else");
            discovery.onServiceFound(other);
            nsd.getResolveListeners(other).get(0).onServiceResolved(resolved(other, "127.0.0.3"));
            TestSupport.idle(100);
            // A resolved Leader with another client id is not taken, so the target stays empty.
            assertEquals("", s.getTargetLeaderIp());

            NsdServiceInfo ours = service("SignageLeader_Hall", "");
            discovery.onServiceFound(ours);
            nsd.getResolveListeners(ours).get(0).onServiceResolved(resolved(ours, "127.0.0.2"));
            TestSupport.idle(100);
            // An empty client id is accepted, and the resolved host becomes the stored target.
            assertEquals("127.0.0.2", s.getTargetLeaderIp());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    private static NsdServiceInfo service(String name, String clientId) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(SyncManager.serviceType);
        info.setAttribute("clientId", clientId);
        return info;
    }

    private static NsdServiceInfo resolved(NsdServiceInfo found, String ip) throws Exception {
        // Attribute values come back as bytes, so the client id is decoded as UTF-8 and copied
        // onto a new info that carries host and port.
        NsdServiceInfo info = service(found.getServiceName(), new String(found.getAttributes().get("clientId"), StandardCharsets.UTF_8));
        info.setHost(InetAddress.getByName(ip));
        info.setPort(8080);
        return info;
    }

    /**
     * With the Leader's HTTP down the Follower keeps playing its cached media, and its clock discipline takes the
     * Leader's clock (here 5 s ahead) and epoch from the clock-sync replies.
     */
    @Test
    public void followerWithUnreachableLeaderPlaysCacheAndFollowsLeaderClock() throws Exception {
        TestSupport.png("cached.png");
        // The Follower points at a loopback address where nothing answers HTTP.
        settings(false, "127.0.0.2");
        // Holds 8080 on 127.0.0.1 only, so the Follower's own server stays off and nothing answers on 127.0.0.2.
        java.net.ServerSocket busy = new java.net.ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"));
        // Created unbound so that address reuse can be switched on before binding to 8990.
        DatagramSocket fakeLeader = new DatagramSocket(null);
        fakeLeader.setReuseAddress(true);
        fakeLeader.bind(new InetSocketAddress(8990));
        Thread responder = new Thread(() -> {
            byte[] buf = new byte[256];
            while (!fakeLeader.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    fakeLeader.receive(p);
                    // The request is split on ':' and its fields 1 and 2 are echoed. A request
                    // "X:a:b" gets "SVPONG:a:b:t:t:4242", where t is this machine's time plus 5000
                    // ms and 4242 is the epoch the Follower must adopt.
                    String[] f = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split(":");
                    long t = System.currentTimeMillis() + 5000;
                    byte[] reply = ("SVPONG:" + f[1] + ":" + f[2] + ":" + t + ":" + t + ":4242").getBytes(StandardCharsets.UTF_8);
                    fakeLeader.send(new DatagramPacket(reply, reply.length, p.getAddress(), p.getPort()));
                } catch (Exception ignored) {
                }
            }
        });
        responder.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            MainActivity follower = controller.get();
            // Both the epoch from the replies and an active zone player must appear, which shows
            // playback started from cached media without the Leader's HTTP.
            TestSupport.waitFor(20_000, () -> follower.playlistEpoch == 4242L && follower.hasActiveZonePlayer());
            assertEquals(4242L, follower.playlistEpoch);
            long ahead = follower.getSyncedTime(System.currentTimeMillis()) - System.currentTimeMillis();
            // Synced time must lead local time by 5 s within 500 ms, which leaves room for
            // round-trip and scheduling delay.
            assertTrue("synced time ahead by " + ahead, Math.abs(ahead - 5000) < 500);
            assertTrue(follower.hasActiveZonePlayer());
            assertEquals(View.GONE, follower.fallbackView.getVisibility());
            assertTrue(new File(TestSupport.mediaDir(), "cached.png").exists());
        } finally {
            controller.pause().stop().destroy();
            // Closing the socket unblocks the responder's receive. The join is bounded so a stuck
            // thread cannot hang the test.
            fakeLeader.close();
            busy.close();
            responder.join(2000);
        }
    }

    /** Beacons land in the peer table; selectLeader prefers peers with Leader contact, else a lower IP. */
    @Test
    public void meshRecordsBeaconsAndSelectsRelayLeader() throws Exception {
        settings(true, "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            SyncManager sync = controller.get().syncManager;
            // After the prefix come the client id peer-a, then 1500, which is read back through
            // getBoot, then 77.
            byte[] beacon = "SVPEER:peer-a:1500:77".getBytes(StandardCharsets.UTF_8);
            PeerRecord heard = null;
            try (DatagramSocket out = new DatagramSocket()) {
                out.setBroadcast(true);
                // A broadcast may be lost or arrive before the mesh listens, so it is resent up to
                // 10 times, 200 ms apart, until the loopback sender appears with client id peer-a.
                for (int i = 0; i < 10 && heard == null; i++) {
                    out.send(new DatagramPacket(beacon, beacon.length, sync.getBroadcastAddress(), sync.getMeshPort()));
                    Thread.sleep(200);
                    PeerRecord r = sync.getPeerRegistry().get("127.0.0.1");
                    if (r != null && r.getClientId().equals("peer-a")) heard = r;
                }
            }
            assertNotNull(heard);
            assertEquals(1500L, heard.getBoot());
            // The mesh is stopped and given a moment, so no arriving beacon alters the table
            // filled by hand below.
            sync.stopPeerMesh();
            Thread.sleep(100);

            long now = System.currentTimeMillis();
            // The registry map is live, so clearing and filling it sets exactly what selectLeader
            // sees.
            Map<String, PeerRecord> peers = sync.getPeerRegistry();
            peers.clear();
            peers.put("10.0.0.9", new PeerRecord("b", 300L, 1L, now));
            peers.put("10.0.0.5", new PeerRecord("a", Long.MAX_VALUE, 1L, now));
            // This record was last seen a minute ago, and none of the calls below picks it.
            peers.put("10.0.0.2", new PeerRecord("old", 5L, 1L, now - 60_000L));
            // For caller "me", "b" is chosen over "a", whose value is Long.MAX_VALUE, and b's 300
            // comes back as leaderContactAgeMs.
            LeaderCandidate pick = sync.selectLeader("me", "10.0.0.7");
            assertEquals("10.0.0.9", pick.ip);
            assertEquals(300L, pick.leaderContactAgeMs);
            // As "b", its own record is passed over. With the caller's own address lower than the
            // remaining fresh peer's, no candidate is returned.
            assertNull(sync.selectLeader("b", "10.0.0.3"));
            // As "b" with a higher own address, "a" is picked for its lower address.
            assertEquals("10.0.0.5", sync.selectLeader("b", "10.0.0.7").ip);
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
