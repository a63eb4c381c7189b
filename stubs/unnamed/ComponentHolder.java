// Compile-only stand-in for media3's ExoPlayerImpl listener/handler holder as the copy in ActionRunnable.kt (kinds 1, 5, 17, 18) reads it.
package unnamed;

import android.os.Handler;

public class ComponentHolder {
    public ServiceComponent component;
    public Handler handler;
}
