// Compile-only stand-in for media3's Timeline as the copies in PlayerControlListener.java, TimelineSource.java and ActionRunnable.kt (kind 7) use it.
package unnamed;

public class Timeline {
    public int getWindowCount() {
        throw new UnsupportedOperationException();
    }

    public TimelineWindow getWindow(int windowIndex, TimelineWindow window, long defaultPositionProjectionUs) {
        throw new UnsupportedOperationException();
    }

    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    public Default getPeriod(Object periodUid, Default period) {
        throw new UnsupportedOperationException();
    }
}
