// Compile-only stand-in for media3's Player.Events as the copy in PlayerControlListener.java calls it.
package unnamed;

public class PlayerEvents {
    public boolean containsAny(int... events) {
        throw new UnsupportedOperationException();
    }
}
