// Compile-only stand-in for media3's SphericalGLSurfaceView as the copy in ActionRunnable.kt (kind 15) uses it.
package androidx.media3.exoplayer.video.spherical;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class SphericalGLSurfaceView {
    public SurfaceTexture r;
    public Surface s;
    public Object c;
}
