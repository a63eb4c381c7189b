/*
 * Starts deferred work after the device boots; both the normal and the locked (direct-boot)
 * completion broadcasts are accepted, and any other action returns at once.
 */
package com.draravik.signage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import unnamed.ActionRunnable;
import unnamed.Bm;
import kotlin.jvm.internal.Intrinsics;

public final class BootReceiver extends BroadcastReceiver {
    public static final int $stable = 0;

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), Intent.ACTION_BOOT_COMPLETED) && !Intrinsics.areEqual(intent.getAction(), Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
            return;
        }
        // goAsync keeps the broadcast pending after onReceive returns, and the runnable posted six
        // seconds later is handed that result.
        final BroadcastReceiver.PendingResult goAsync = goAsync();
        new Handler(Looper.getMainLooper()).postDelayed(new ActionRunnable(2, context, goAsync), 6000L);
    }
}
