// Compile-only stand-in for media3's ExoPlayerImpl.MediaSourceHolderSnapshot as the copy in ActionRunnable.kt (kind 7) sets it.
package unnamed;

public class SourceEntry {
    public Timeline timeline;
}
