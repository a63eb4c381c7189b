// Compile-only stand-in for media3's ProgressiveMediaPeriod as the copies in OffsetTimeline.java and ActionRunnable.kt (kind 12) use it.
package unnamed;

public class MediaSourceHolder {
    public long offsetUs;
    public Object headers;
    public MediaSource activeSource;
    public long duration;
    public boolean hasLength;
    public boolean live;
    public int dataType;
    public SourceInfoListener listener;
    public boolean prepared;

    public void startLoading() {
        throw new UnsupportedOperationException();
    }
}
