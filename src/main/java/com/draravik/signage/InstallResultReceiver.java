/*
 * Handles the result broadcast that the package installer sends for an install session. It logs
 * the status code and message, then unregisters itself from the context it was built with, so each
 * registration handles one result.
 */
package com.draravik.signage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

/**
 * One-shot receiver that logs the result the system reports for the silent
 * install and then unregisters itself.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    public final Context context;

    public InstallResultReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // A broadcast without EXTRA_STATUS reads as STATUS_FAILURE, so a missing status is logged
        // as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i("UpdateManager", "silent install result: status=" + status + " message=" + statusMessage);
        try {
            // Unregistering a receiver that is no longer registered throws, so the catch lets a
            // second delivery pass quietly.
            this.context.unregisterReceiver(this);
        } catch (Exception unused) {
        }
    }
}
