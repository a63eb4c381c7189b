// Compile-only stand-in for media3's Util as the copies in PlayerControlListener.java and ActionRunnable.kt (a class-init read of level) use it.
package unnamed;

import java.util.Formatter;

public class Constants {
    public static int level;

    /**
     * Throws, while media3's Util.usToMs divides by 1000 and passes C.TIME_UNSET through.
     */
    public static long usToMs(long timeUs) {
        throw new UnsupportedOperationException();
    }

    public static String formatTime(StringBuilder builder, Formatter formatter, long timeMs) {
        throw new UnsupportedOperationException();
    }

    public static boolean shouldShowPlayButton(Lock player, boolean playIfSuppressed) {
        throw new UnsupportedOperationException();
    }

    public static void handlePlayButtonAction(Lock player) {
        throw new UnsupportedOperationException();
    }

    public static void handlePauseButtonAction(Lock player) {
        throw new UnsupportedOperationException();
    }
}
