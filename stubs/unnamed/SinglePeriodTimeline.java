// Compile-only stand-in for media3's PlaylistTimeline as the copy in ActionRunnable.kt (kind 7) reads it.
package unnamed;

public class SinglePeriodTimeline extends Timeline {
    public Timeline[] timelines;
}
