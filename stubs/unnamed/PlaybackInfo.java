// Compile-only stand-in for media3's PlaybackInfo as the copy in ActionRunnable.kt (kind 7) reads it.
package unnamed;

public class PlaybackInfo {
    public Timeline timeline;
    public ItemRef periodId;
    public long position;
    public long startPosition;
}
