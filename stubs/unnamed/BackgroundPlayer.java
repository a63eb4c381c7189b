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

    // Members the copies in ActionRunnable.kt (kind 7) and DispatchRunnable.kt (task 2) use.
    public int pendingOperationAcks;
    public int pendingDiscontinuityReason;
    public int pendingChangeReason;
    public boolean pendingDiscontinuity;
    public int maskingIndex;
    public long maskingPosition;
    public PlaybackInfo playbackInfo;
    public java.util.List<Object> entries;
    public Default period;

    public void updatePlaybackInfo(PlaybackInfo info, int timelineChangeReason, int playWhenReadyChangeReason,
            boolean positionDiscontinuity, int positionDiscontinuityReason, long discontinuityWindowStartPositionUs,
            int oldMaskingMediaItemIndex, boolean repeatCurrentMediaItem) {
        throw new UnsupportedOperationException();
    }

    public Timeline currentState() {
        throw new UnsupportedOperationException();
    }

    public void setRepeatMode(int repeatMode) {
        throw new UnsupportedOperationException();
    }

    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        throw new UnsupportedOperationException();
    }
}
