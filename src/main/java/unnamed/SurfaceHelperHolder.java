/*
 * Forwards a SurfaceView to SurfaceHelper.attach through one static entry point.
 */
package unnamed;

import android.view.SurfaceView;

public abstract class SurfaceHelperHolder {
    public static void attachToSurface(SurfaceView view) {
        SurfaceHelper.attach(view);
    }
}
