// Compile-only stand-in for media3's SeekMap as the copies in OffsetTimeline.java and ActionRunnable.kt name it.
package unnamed;

public class SourceTimeline {
}
