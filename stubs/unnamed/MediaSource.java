// Compile-only stand-in for media3's SeekMap as the copy in ActionRunnable.kt (kind 12) calls it.
package unnamed;

public class MediaSource extends SourceTimeline {
    public long duration() {
        throw new UnsupportedOperationException();
    }

    public boolean isSeekable() {
        throw new UnsupportedOperationException();
    }
}
