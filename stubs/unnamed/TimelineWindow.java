// Compile-only stand-in for media3's Timeline.Window as the copy in PlayerControlListener.java reads it.
package unnamed;

public class TimelineWindow {
    public long durationUs;
}
