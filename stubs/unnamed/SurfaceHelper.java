// Compile-only stand-in for the media3 SurfaceView helper as the copy in SurfaceHelperHolder.java calls it.
package unnamed;

import android.view.SurfaceView;

public class SurfaceHelper {
    public static void attach(SurfaceView view) {
        throw new UnsupportedOperationException();
    }
}
