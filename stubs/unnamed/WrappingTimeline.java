// Compile-only stand-in for media3's ForwardingSeekMap as the copy in OffsetTimeline.java extends it (a MediaSource for ActionRunnable.kt kind 12).
package unnamed;

public class WrappingTimeline extends MediaSource {
    public WrappingTimeline(SourceTimeline timeline) {
    }

    public long getOffsetUs() {
        throw new UnsupportedOperationException();
    }
}
