// Stand-in for media3's PlaybackException: the error a BackgroundPlayer reports to its listeners.
package androidx.media3.common;

public class PlaybackException extends Exception {
    /** media3's ERROR_CODE_UNSPECIFIED. */
    public static final int ERROR_CODE_UNSPECIFIED = 1000;
    /** media3's ERROR_CODE_IO_UNSPECIFIED: the source could not be opened. */
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
    /** media3's ERROR_CODE_DECODING_FAILED. */
    public static final int ERROR_CODE_DECODING_FAILED = 4003;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
