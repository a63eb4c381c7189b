// Compile-only stand-in for media3's AnalyticsListener.EventTime as the copy in ActionRunnable.kt passes it.
package unnamed;

public class EventTime {
}
