// Compile-only stand-in for kotlinx's SubscriptionCountStateFlow as the copy in AbstractSharedFlow.kt calls it.
package unnamed;

public class SubscriptionCounter {
    public boolean tryEmit(int value) {
        throw new UnsupportedOperationException();
    }

    public boolean increment(int delta) {
        throw new UnsupportedOperationException();
    }
}
