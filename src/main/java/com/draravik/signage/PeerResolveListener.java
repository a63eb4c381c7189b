/*
 * NsdManager listener for one resolve attempt of a discovered peer service. On success it stores
 * the service name mapped to the host address and the TXT clientId in SyncManager.resolvedPeers,
 * then offers the service to SyncManager as a possible Leader. On failure it passes its own
 * attempt count to retryResolveLater, and once that count reaches 2 nothing more is done.
 */
package com.draravik.signage;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

import kotlin.Pair;

import kotlin.text.Charsets;
import kotlin.jvm.internal.Intrinsics;

/**
 * NSD resolve listener that records a resolved peer's host address and TXT
 * clientId; a failed resolve is retried while the retry count is below 2.
 */
public final class PeerResolveListener implements NsdManager.ResolveListener {
    public final int retryCount;
    public final SyncManager syncManager;
    public final NsdServiceInfo serviceInfo;

    public PeerResolveListener(int retryCount, SyncManager syncManager, NsdServiceInfo serviceInfo) {
        this.retryCount = retryCount;
        this.syncManager = syncManager;
        this.serviceInfo = serviceInfo;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
        int count = retryCount;
        if (count < 2) {
            SyncManager syncManager = this.syncManager;
            // Retries with the service info captured at construction, not the one passed to this
            // callback.
            syncManager.retryResolveLater(this.serviceInfo, count);
        }
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        // clientId stays empty when the TXT record has no clientId key or reading the attributes
        // throws, and the peer is still recorded.
        String clientId = "";
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
        try {
            byte[] bytes = (byte[]) serviceInfo.getAttributes().get("clientId");
            if (bytes != null) {
                clientId = new String(bytes, Charsets.UTF_8);
            }
        } catch (Exception unused) {
        }
        InetAddress host = serviceInfo.getHost();
        // A null host or host address skips both the map entry and the Leader offer.
        if (host != null) {
            String hostAddress = host.getHostAddress();
            if (hostAddress != null) {
                // Keyed by service name, so a later resolve of the same name replaces the earlier
                // address and clientId pair.
                syncManager.resolvedPeers.put(serviceInfo.getServiceName(), new Pair<>(hostAddress, clientId));
                syncManager.offerResolvedLeader(serviceInfo);
            }
        }
    }
}
