// Compile-only stand-in for media3's Player.Listener as the copy in PlayerControlListener.java implements it; the app's zones listen to BackgroundPlayer through it.
package unnamed;

import androidx.media3.common.PlaybackException;

public interface PlayerListener {
    default void onEvents(PlayerEvents events) {
    }

    /** The first video frame is on screen (media3's onRenderedFirstFrame). */
    default void onFirstFrame() {
    }

    /** 1 idle, 2 buffering, 3 ready, 4 ended (media3's onPlaybackStateChanged). */
    default void onStateChanged(int playbackState) {
    }

    default void onPlayerError(PlaybackException error) {
    }
}
