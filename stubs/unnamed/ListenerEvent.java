// Compile-only stand-in for Guava's Function (com/google/common/util/concurrent/c.java) and a media3 analytics event lambda (ActionRunnable.kt kind 18) as those copies use it.
package unnamed;

public class ListenerEvent {
    public ListenerEvent() {
    }

    public ListenerEvent(EventTime eventTime, LockToken counters, int kind) {
    }
}
