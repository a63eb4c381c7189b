// Compile-only stand-in for the media3 analytics-collector holder as the copy in DispatchRunnable.kt (task 2) reads it.
package unnamed;

public class PendingLoad {
    public Object loadState;
}
