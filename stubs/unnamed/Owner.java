// Compile-only stand-in for the media3 listener owner as the copies in CallbackRunnable.java and DispatchRunnable.kt (task 4) read it.
package unnamed;

public class Owner {
    public Object listener;
    public Object state;
}
