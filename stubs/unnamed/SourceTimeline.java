// Compile-only stand-in for media3's SeekMap as the copy in OffsetTimeline.java names it.
package unnamed;

public class SourceTimeline {
}
