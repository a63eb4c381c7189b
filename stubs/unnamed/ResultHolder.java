// Compile-only stand-in for media3's DefaultAnalyticsCollector.MediaPeriodQueueTracker as the copies in DispatchRunnable.kt (task 2) and ActionRunnable.kt (kinds 1, 18) use it.
package unnamed;

import com.google.common.collect.ImmutableList;

public class ResultHolder {
    public ImmutableList<Object> items;
    public ItemRef firstItem;
    public ItemRef selectedItem;
    public ItemRef currentItem;
    public Object current;
    public Object params;

    public static ItemRef resolveCurrent(Lock player, ImmutableList<Object> queue, ItemRef playingPeriod, Default period) {
        throw new UnsupportedOperationException();
    }

    public void update(Timeline timeline) {
        throw new UnsupportedOperationException();
    }
}
