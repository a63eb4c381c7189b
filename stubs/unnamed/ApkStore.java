// Compile-only stand-in for media3's RepeatModeUtil (PlayerControlListener.java) and Assertions (ActionRunnable.kt kind 7) as those copies call them.
package unnamed;

public class ApkStore {
    public static int getNextRepeatMode(int currentMode, int enabledModes) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws, while media3's Assertions.checkState throws IllegalStateException only when
     * the expression is false.
     */
    public static void checkState(boolean expression) {
        throw new UnsupportedOperationException();
    }
}
