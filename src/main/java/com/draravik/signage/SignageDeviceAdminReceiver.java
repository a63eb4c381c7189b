/*
 * Logs when device admin rights are granted or removed, after the base receiver handles each
 * event; the messages state whether kiosk mode or the screen-pinning fallback applies.
 */
package com.draravik.signage;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class SignageDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override // android.app.admin.DeviceAdminReceiver
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        Log.w("SignageDeviceAdmin", "Device admin disabled -- kiosk mode will fall back to screen pinning");
    }

    @Override // android.app.admin.DeviceAdminReceiver
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        Log.d("SignageDeviceAdmin", "Device admin enabled -- kiosk mode available");
    }
}
