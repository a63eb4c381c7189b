// Compile-only stand-in for media3's ExoPlayerImpl as the copy in ActionRunnable.kt (kinds 1, 15, 17, 18) uses it.
package unnamed;

import android.view.Surface;

public class ComponentPlayer {
    public AnalyticsCollector analytics;
    public Object playerConfig;
    public EventListeners listeners;

    public void setSurface(Surface surface) {
        throw new UnsupportedOperationException();
    }
}
