// Compile-only stand-in for the R8-merged Runnable (kind 4 = Guava ClosingFuture's close-quietly task) as the copy in com/google/common/util/concurrent/b.java builds it.
package unnamed;

public class OverlayUpdateRunnable implements Runnable {
    public OverlayUpdateRunnable(int kind, Object arg) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }
}
