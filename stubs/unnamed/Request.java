// Compile-only stand-in for media3's EventDispatcher listener entry as the copies in CallbackRunnable.java and DispatchRunnable.kt (task 3) read it.
package unnamed;

public class Request {
    public int windowIndex;
    public ItemRef periodId;
    public int index;
    public ItemRef item;
}
