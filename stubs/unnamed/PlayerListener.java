// Compile-only stand-in for media3's Player.Listener as the copy in PlayerControlListener.java implements it.
package unnamed;

public interface PlayerListener {
    default void onEvents(PlayerEvents events) {
    }
}
