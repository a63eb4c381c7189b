// Compile-only stand-in for media3's PlayerControlViewLayoutManager as the copy in PlayerControlListener.java calls it.
package unnamed;

public class ControlsLayoutManager {
    public void removeHideCallbacks() {
        throw new UnsupportedOperationException();
    }

    public void resetHideCallbacks() {
        throw new UnsupportedOperationException();
    }
}
