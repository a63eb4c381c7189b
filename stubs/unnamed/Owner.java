// Compile-only stand-in for the media3 listener owner as the copy in CallbackRunnable.java reads it.
package unnamed;

public class Owner {
    public Object listener;
}
