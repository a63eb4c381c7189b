// Compile-only stand-in for media3's ListenerSet as the copy in ActionRunnable.kt (kind 17) calls it.
package unnamed;

public class EventListeners {
    public void sendEvent(int eventFlag, Object event) {
        throw new UnsupportedOperationException();
    }
}
