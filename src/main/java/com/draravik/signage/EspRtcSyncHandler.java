/*
 * Adapts the activity's ESP provisioner to a three-argument Kotlin function taking the panel IP,
 * the time in milliseconds as a boxed Long, and a two-argument callback. The callback is wrapped
 * in a ProvisionCallback and passed to setRtcOnKnownIp, so the caller learns the outcome only
 * through it, while invoke returns Unit as soon as the request is issued.
 */
package com.draravik.signage;

import unnamed.EspProvisioner;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ProvisionCallback;
import kotlin.Unit;

/**
 * Sets the RTC of the ESP panel at a known IP through the EspProvisioner and
 * reports the result to the given callback.
 */
public final class EspRtcSyncHandler implements Function3 {
    public final MainActivity activity;

    public EspRtcSyncHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object p0, Object p1, Object p2) {
        String ip = (String) p0;
        long currentTimeMillis = ((Long) p1).longValue();
        Function2 callback = (Function2) p2;
        int i = MainActivity.initialFlag;
        Intrinsics.checkNotNullParameter(ip, "ip");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // If the activity has not yet assigned espProvisioner,
        // throwUninitializedPropertyAccessException throws, so this handler must not run before
        // the activity has set it up.
        EspProvisioner espProvisioner = this.activity.espProvisioner;
        if (espProvisioner != null) {
            ProvisionCallback espRtcWriteCallback = new ProvisionCallback(callback, 0);
            espProvisioner.setRtcOnKnownIp(ip, currentTimeMillis, espRtcWriteCallback);
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("espProvisioner");
        throw null;
    }
}
