// Compile-only stand-in for media3's video-size listener event lambda as the copy in ActionRunnable.kt (kind 17) builds it.
package unnamed;

public class ConfigListener {
    public ConfigListener(Object videoSize) {
    }
}
