// Compile-only stand-in for androidx.lifecycle's DispatchQueue as the copy in ActionRunnable.kt (kind 6) uses it.
package unnamed;

public class RunnableQueue {
    public Object queue;

    public void drain() {
        throw new UnsupportedOperationException();
    }
}
