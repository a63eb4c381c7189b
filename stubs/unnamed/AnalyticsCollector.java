// Compile-only stand-in for media3's DefaultAnalyticsCollector as the copy in ActionRunnable.kt (kinds 1, 18) calls it.
package unnamed;

public class AnalyticsCollector {
    public ResultHolder periods;

    public EventTime eventTime(ItemRef periodId) {
        throw new UnsupportedOperationException();
    }

    public void dispatch(EventTime eventTime, int eventId, Object event) {
        throw new UnsupportedOperationException();
    }
}
