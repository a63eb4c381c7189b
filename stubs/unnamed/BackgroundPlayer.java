// Compile-only stand-in for media3's ExoPlayerImpl as the copy in PlayerControlListener.java calls it.
package unnamed;

public class BackgroundPlayer extends SeekablePlayer {
    public int repeatMode;
    public boolean shuffleModeEnabled;

    public BackgroundPlayer() {
    }

    public Timeline getCurrentTimeline() {
        throw new UnsupportedOperationException();
    }

    public int getPlaybackState() {
        throw new UnsupportedOperationException();
    }

    public void verifyApplicationThread() {
        throw new UnsupportedOperationException();
    }

    public void setRepeatMode(int repeatMode) {
        throw new UnsupportedOperationException();
    }

    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        throw new UnsupportedOperationException();
    }
}
