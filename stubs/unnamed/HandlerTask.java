// Compile-only stand-in for the media3 handler task that ActionRunnable.kt (kind 5) builds and HandlerPostUtils.java posts.
package unnamed;

public class HandlerTask implements Runnable {
    public HandlerTask(ComponentHolder holder, Frame frame, int kind) {
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }
}
