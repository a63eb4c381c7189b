// Compile-only stand-in for an unidentified snapshot source as the copy in ActionRunnable.kt (kind 11) calls it.
package unnamed;

public class PlaybackInfoSource {
    public Object snapshot() {
        throw new UnsupportedOperationException();
    }
}
