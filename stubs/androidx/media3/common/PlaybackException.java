// Stand-in for media3's PlaybackException: the error a BackgroundPlayer reports to its listeners.
package androidx.media3.common;

public class PlaybackException extends Exception {
    /**
     * No error code, unlike media3's constructor, which takes one.
     */
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
