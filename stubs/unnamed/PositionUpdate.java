// Compile-only stand-in for media3's ExoPlayerImplInternal.PlaybackInfoUpdate as the copy in ActionRunnable.kt (kind 7) reads it.
package unnamed;

public class PositionUpdate {
    public int operationAcks;
    public boolean hasDiscontinuity;
    public int discontinuityReason;
    public boolean hasChangeReason;
    public int changeReason;
    public PlaybackInfo info;
}
