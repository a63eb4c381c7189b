// Compile-only stand-in for a serial executor (its task wrapper's scheduleNext) as the copy in ActionRunnable.kt calls it.
package unnamed;

public class GuardedExecutor {
    public void afterRun() {
        throw new UnsupportedOperationException();
    }
}
