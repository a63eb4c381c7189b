// Compile-only stand-in for media3's ProgressiveMediaPeriod.Listener as the copy in ActionRunnable.kt (kind 12) calls it.
package unnamed;

public interface SourceInfoListener {
    void onSourceInfoRefreshed(long durationUs, boolean isSeekable, boolean isLive);
}
