// Compile-only stand-in for media3's TimeBar.OnScrubListener as the copy in PlayerControlListener.java implements it.
package unnamed;

public interface ScrubListener {
    void onScrubMove(long position);

    void onScrubStart(long position);

    void onScrubStop(long position, boolean canceled);
}
