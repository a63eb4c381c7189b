// Compile-only stand-in for a kotlinx job state class as the copy in ChannelDelegate.kt calls it.
package unnamed;

public class Zm {
    public final boolean d() {
        throw new UnsupportedOperationException();
    }
}
