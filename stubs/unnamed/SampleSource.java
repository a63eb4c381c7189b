// Compile-only stand-in for media3's SampleStream as the copy in MediaSupport.java implements it.
package unnamed;

public interface SampleSource {
    boolean isReady();

    int readData(PairHolder formatHolder, InputBuffer buffer, int readFlags);

    void maybeThrowError();

    int skipData(long positionUs);
}
