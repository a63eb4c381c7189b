// Compile-only stand-in for media3's EventDispatcher listener entry as the copy in CallbackRunnable.java reads it.
package unnamed;

public class Request {
    public int windowIndex;
    public ItemRef periodId;
}
