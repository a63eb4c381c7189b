// Compile-only stand-in for a media3 analytics event lambda as the copy in ActionRunnable.kt (kind 1) builds it.
package unnamed;

public class EventCode {
    public EventCode(int kind) {
    }
}
