/*
 * Holds static one-line forwards to platform calls. Most of them post a Runnable subtype to a
 * Handler with a token, so those posts can later be cancelled together through that token. The
 * rest clear a BottomAppBar shadow colour, build a media RemoteUserInfo, or clear lock-task
 * features.
 */
package unnamed;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.media.session.MediaSessionManager;
import android.os.Handler;

import com.google.android.material.bottomappbar.BottomAppBar;

public abstract class HandlerPostUtils {
    /**
     * The token is passed to Handler.postDelayed(Runnable, Object, long), which tags the post so
     * it can be removed by that token later.
     */
    public static void postDelayedRunnable(Handler handler, DelayedRunnable delayedRunnable, Object token, long delayMillis) {
        handler.postDelayed(delayedRunnable, token, delayMillis);
    }

    public static void postScheduledRunnable(Handler handler, ScheduledRunnable delayedRunnable, Object token, long delayMillis) {
        handler.postDelayed(delayedRunnable, token, delayMillis);
    }

    /**
     * Colour 0 is fully transparent ARGB, so the spot shadow stops being tinted.
     */
    public static void clearSpotShadow(BottomAppBar bar) {
        bar.setOutlineSpotShadowColor(0);
    }

    /**
     * The parameters arrive as pid, uid, packageName, but RemoteUserInfo takes packageName first,
     * so they are reordered here.
     */
    public static void newRemoteUserInfo(int pid, int uid, String packageName) {
        new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static void clearLockTaskFeatures(DevicePolicyManager manager, ComponentName component) {
        // A features value of 0 sets no flags, so the component's lock-task mode gets no extra
        // system UI features.
        manager.setLockTaskFeatures(component, 0);
    }

    public static void postCallbackDelayed(Handler handler, Callback callback, Object token, long delayMillis) {
        handler.postDelayed(callback, token, delayMillis);
    }

    public static void postHandlerTaskDelayed(Handler handler, HandlerTask callback, Object token, long delayMillis) {
        handler.postDelayed(callback, token, delayMillis);
    }

    /**
     * The delay is fixed at 250 ms rather than supplied by the caller.
     */
    public static void postDeferredShortDelay(Handler handler, DeferredRunnable delayedRunnable, Object token) {
        handler.postDelayed(delayedRunnable, token, 250L);
    }

    /**
     * The delay is fixed at 200 ms, unlike postDelayedRunnable, which takes the delay as an
     * argument.
     */
    public static void postDelayedRunnableDefaultDelay(Handler handler, DelayedRunnable delayedRunnable, Object token) {
        handler.postDelayed(delayedRunnable, token, 200L);
    }

    public static void postDelayedRunnableAfter(Handler handler, DelayedRunnable delayedRunnable, Object token, long delayMillis) {
        handler.postDelayed(delayedRunnable, token, delayMillis);
    }

    public static void postScheduledRunnableAfter(Handler handler, ScheduledRunnable delayedRunnable, Object token, long delayMillis) {
        handler.postDelayed(delayedRunnable, token, delayMillis);
    }

    public static void postTimedRunnableDelayed(Handler handler, TimedRunnable delayedRunnable, Object token, long delayMillis) {
        handler.postDelayed(delayedRunnable, token, delayMillis);
    }

    /**
     * Colour 0 is fully transparent ARGB, which clears the ambient shadow tint.
     */
    public static void clearAmbientShadow(BottomAppBar bottomAppBar) {
        bottomAppBar.setOutlineAmbientShadowColor(0);
    }
}
