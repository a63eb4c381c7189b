// Compile-only stand-in for media3's ExtractorOutput as the copy in MediaSupport.java implements it.
package unnamed;

public interface TrackOutputSink {
    TrackSink track(int id, int type);

    void seekMap(SeekInfo seekInfo);

    void endTracks();
}
