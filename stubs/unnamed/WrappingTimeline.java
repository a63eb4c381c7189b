// Compile-only stand-in for media3's ForwardingSeekMap as the copy in OffsetTimeline.java extends it.
package unnamed;

public class WrappingTimeline {
    public WrappingTimeline(SourceTimeline timeline) {
    }

    public long getOffsetUs() {
        throw new UnsupportedOperationException();
    }
}
