/*
 * Drives MainActivity under Robolectric through the licence lifecycle and the on-device menu,
 * checking results through the activity's getters, LicenseManager's static state, and the files
 * and preferences left behind. Each test builds the activity with setup() and acts through view
 * clicks or ActivityTask invocations. It lets the main looper catch up with TestSupport.idle or
 * waitFor, and always tears the controller down in finally. Views are located by their visible
 * text through find, so a changed label in the app breaks these lookups. Overlay order is checked
 * by child index in the rotation container, where a higher index is drawn on top.
 */
package com.draravik.signage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.ActivityTask;

/** Licence and trial, the on-device menu and its screens, as MainActivity runs them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /** Moves the stored trial start back beyond the trial length (the app's own data, no key). */
    private static void expireTrial(Context context) {
        // commit() writes synchronously, so the shifted start is stored before the next licence
        // read. Placing it one minute past TRIAL_MS keeps the trial expired even if a little time
        // passes before the check.
        context.getSharedPreferences("signage_license", Context.MODE_PRIVATE).edit()
                .putLong("trialStartedAt", System.currentTimeMillis() - LicenseManager.TRIAL_MS - 60_000L).commit();
    }

    /** The visible view whose text starts with the prefix, searched from the top of the view tree. */
    private static TextView find(View view, String prefix) {
        // A view that is not VISIBLE hides its whole subtree, so nothing inside a GONE or
        // INVISIBLE panel is ever returned.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are walked from last to first because the last-added child draws on top, so
            // the first hit is the topmost visible match. Example: an overlay added after the
            // fallback text wins when both carry matching text.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                TextView found = find(group.getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        // Reached only when no descendant matched. Button extends TextView, so buttons match by
        // their label too.
        return view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)
                ? (TextView) view : null;
    }

    private static void click(MainActivity activity, String label) {
        // The search starts at the rotation container, so only buttons shown inside it can be
        // clicked. A missing label fails with that label in the message.
        TextView button = find(activity.getRotationContainer(), label);
        assertNotNull("no button " + label, button);
        button.performClick();
        // The pause lets the click's consequences land before the caller asserts.
        TestSupport.idle(100);
    }

    private static int indexIn(MainActivity activity, View view) {
        // indexOfChild gives -1 for a view that is not a direct child, so the ordering checks also
        // fail when a view was never attached there.
        return activity.getRotationContainer().indexOfChild(view);
    }

    @Test
    public void freshInstallRunsItsTrialWithTheWatermarkUntilItIsOver() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            TestSupport.idle(100);
            LicenseManager.LicenseStatus state = LicenseManager.getCurrentLicense();
            assertEquals(LicenseManager.LicenseState.TRIAL, state.getStatus());
            // Just after install, the remaining time must be within a minute of the full trial,
            // which shows the start was stamped at first launch.
            assertTrue(state.getRemainingMs() > LicenseManager.TRIAL_MS - 60_000L);
            assertFalse(LicenseManager.isLicensed());
            assertEquals(View.VISIBLE, activity.getTrialWatermarkView().getVisibility());
            assertEquals("TRIAL - 14 day(s) left", activity.getTrialWatermarkView().getText().toString());
            assertNull(activity.getLicenseOverlay());
            // Null here because no visible text starting with "Menu" exists while the device is
            // unlicensed.
            assertNull("the menu's edge panel needs a licence", find(activity.getRotationContainer(), "Menu"));

            // The licence refresh the device serves (/api/license/refresh) re-reads the state and applies it on Main.
            expireTrial(activity);
            // The task's result is a map whose "state" key reports the re-read state. The idle
            // that follows lets that state be applied on the main thread before the overlay is
            // checked.
            assertEquals("EXPIRED", ((java.util.Map<?, ?>) new ActivityTask(activity, 26).invoke()).get("state"));
            TestSupport.idle(100);
            assertNotNull(activity.getLicenseOverlay());
            assertEquals("UNLICENSED", activity.getTrialWatermarkView().getText().toString());
            assertTrue("watermark above the overlay",
                    indexIn(activity, activity.getTrialWatermarkView()) > indexIn(activity, activity.getLicenseOverlay()));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void expiredTrialAsksForAKeyAndEveryKeyIsRefused() throws Exception {
        // Expired before the activity is built, so startup already sees the expired trial.
        expireTrial(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            // The empty media folder brings up the fallback text; it stays below the overlay.
            TestSupport.waitFor(5000, () -> activity.getFallbackView().getText().length() > 0);
            TestSupport.idle(100);
            View overlay = activity.getLicenseOverlay();
            assertNotNull(overlay);
            assertNotNull(activity.getExitOverlay());
            assertTrue(indexIn(activity, overlay) > indexIn(activity, activity.getFallbackView()));
            assertNotNull(find(overlay, "Trial expired. Enter your license key."));

            // The key field is taken as the overlay's second child, so this depends on the overlay
            // adding its prompt first and the input next.
            EditText keyInput = (EditText) ((ViewGroup) overlay).getChildAt(1);
            // Whitespace only is treated as no key and answered with the prompt, before any key
            // check.
            keyInput.setText("   ");
            click(activity, "Activate");
            assertNotNull(find(overlay, "Please enter your license key"));

            // A well-formed key not issued for this device. The refusal must leave the state
            // EXPIRED, keep the menu hidden and store no licenseKey.
            keyInput.setText("AAAA-BBBB-CCCC-DDDD");
            click(activity, "Activate");
            assertNotNull(find(overlay, "Invalid key for this device"));
            assertEquals(LicenseManager.LicenseState.EXPIRED, LicenseManager.getCurrentLicense().getStatus());
            assertFalse(LicenseManager.isLicensed());
            // Same instance and still attached, so the refusal neither rebuilt nor removed the
            // overlay.
            assertTrue(activity.getLicenseOverlay() == overlay && overlay.getParent() != null);
            assertNull(find(activity.getRotationContainer(), "Menu"));
            assertFalse(activity.getSharedPreferences("signage_license", Context.MODE_PRIVATE).contains("licenseKey"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void menuScreensShowTheirDataAndAct() throws Exception {
        // Two images in the media folder give the media screen its starting count of 2.
        TestSupport.png("a.png");
        TestSupport.png("b.png");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            Playlist lobby = activity.getPlaylistManager().createPlaylist("Lobby");
            // Both items point at existing files, 5000 ms each. After a.png is deleted, the
            // playlist must keep only b.png.
            activity.getPlaylistManager().updateItems(lobby.getId(), Arrays.asList(new PlaylistItem("a.png", 5000L,
                    FitMode.CROP_TO_FILL, false, 1f), new PlaylistItem("b.png", 5000L, FitMode.CROP_TO_FILL, false, 1f)));
            activity.getLayoutManager().createLayout("Main");
            activity.getLayoutManager().createLayout("Split");
            // Waits until playback has created zone players, so the menu opens over running
            // content.
            TestSupport.waitFor(5000, () -> !activity.getZonePlayers().isEmpty());

            // Unlicensed there is no edge panel, so the menu opens as its button would open it.
            new ActivityTask(activity, 3).invoke();
            click(activity, "Media");
            assertNotNull(find(activity.getRotationContainer(), "Media (2)"));
            // Deleting removes the file itself, and the screen is rebuilt with the count down to
            // 1.
            click(activity, "Delete a.png");
            assertFalse(new File(TestSupport.mediaDir(), "a.png").exists());
            assertNotNull(find(activity.getRotationContainer(), "Media (1)"));
            click(activity, "Close");

            // The menu is opened again for each screen, so each check starts from the menu's own
            // button list rather than from what the previous screen left.
            new ActivityTask(activity, 3).invoke();
            click(activity, "Playlists");
            assertNotNull("deleted media leaves the playlists", find(activity.getRotationContainer(), "Lobby: b.png"));

            new ActivityTask(activity, 3).invoke();
            click(activity, "Layouts");
            // Choosing a layout makes it active in the layout manager and marks it in the list
            // with a leading star.
            click(activity, "Split");
            assertEquals("Split", activity.getLayoutManager().getActiveLayout().getName());
            assertNotNull(find(activity.getRotationContainer(), "* Split"));

            new ActivityTask(activity, 3).invoke();
            click(activity, "Device info");
            // Device info must show the live licence state, LicenseManager's device id and the
            // activity's local IP, each exactly.
            assertNotNull(find(activity.getRotationContainer(), "state: TRIAL"));
            assertNotNull(find(activity.getRotationContainer(), "deviceId: " + LicenseManager.getDeviceId(activity)));
            assertNotNull(find(activity.getRotationContainer(), "localIp: " + MainActivity.getLocalIpAddress()));

            new ActivityTask(activity, 3).invoke();
            click(activity, "Return to playback");
            // No visible "Close" means the menu and its screens are gone and playback is shown
            // again.
            assertNull(find(activity.getRotationContainer(), "Close"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void menuInstallsTheDownloadedUpdate() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        try {
            // Sixteen zero bytes are enough for the menu to offer the install; the file's content
            // is not checked.
            Files.write(UpdateManager.INSTANCE.updateApkFile(activity).toPath(), new byte[16]);

            new ActivityTask(activity, 3).invoke();
            click(activity, "Install update");
            // The install is only recorded as a started activity and read back from the shadow;
            // nothing runs.
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The data is a content URI served through the app's provider, not a file path.
            assertEquals("content://com.draravik.signage.updateprovider/updates/update.apk", install.getData().toString());
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
