// Compile-only stand-in for media3's DiscardingTrackOutput as the copy in MediaSupport.java creates it.
package unnamed;

public class DiscardingTrackSink extends TrackSink {
}
