// Compile-only stand-in for media3's ExoPlayerImpl.ComponentListener as the copy in ActionRunnable.kt (kinds 1, 15, 17, 18) reads it.
package unnamed;

public class ServiceComponent {
    public ComponentPlayer player;
}
