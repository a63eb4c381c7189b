// Compile-only stand-in for Guava's AbstractTransformFuture.TransformFuture as the copy in com/google/common/util/concurrent/c.java builds it.
package unnamed;

public class ExecutionRequest implements Runnable {
    public ExecutionHub list;
    public ListenerEvent event;

    @Override
    public void run() {
        throw new UnsupportedOperationException();
    }
}
