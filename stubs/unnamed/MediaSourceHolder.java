// Compile-only stand-in for media3's ProgressiveMediaPeriod as the copy in OffsetTimeline.java reads it.
package unnamed;

public class MediaSourceHolder {
    public long offsetUs;
}
