// Compile-only stand-in for media3's DefaultAnalyticsCollector as the copy in DispatchRunnable.kt (tasks 2, 4) uses it.
package unnamed;

public class LoadState {
    public Object queueHolder;
    public Object lock;

    public void notifyItem(int windowIndex, ItemRef periodId, Scope2 loadData) {
        throw new UnsupportedOperationException();
    }
}
