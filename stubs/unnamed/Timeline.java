// Compile-only stand-in for media3's Timeline as the copies in PlayerControlListener.java and TimelineSource.java use it.
package unnamed;

public class Timeline {
    public int getWindowCount() {
        throw new UnsupportedOperationException();
    }

    public TimelineWindow getWindow(int windowIndex, TimelineWindow window, long defaultPositionProjectionUs) {
        throw new UnsupportedOperationException();
    }
}
