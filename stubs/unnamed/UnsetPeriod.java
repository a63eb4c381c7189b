// Compile-only stand-in for media3's SeekMap.Unseekable as the copy in ActionRunnable.kt (kind 12) builds it.
package unnamed;

public class UnsetPeriod extends MediaSource {
    public UnsetPeriod(long durationUs) {
    }
}
