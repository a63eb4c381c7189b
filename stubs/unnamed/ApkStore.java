// Compile-only stand-in for media3's RepeatModeUtil as the copy in PlayerControlListener.java calls it.
package unnamed;

public class ApkStore {
    public static int getNextRepeatMode(int currentMode, int enabledModes) {
        throw new UnsupportedOperationException();
    }
}
