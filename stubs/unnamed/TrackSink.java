// Compile-only stand-in for media3's TrackOutput as the copy in MediaSupport.java names it.
package unnamed;

public class TrackSink {
}
