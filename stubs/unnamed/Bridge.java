// Compile-only stand-in for a media3 output bridge as the copy in ActionRunnable.kt (kind 5) reads it.
package unnamed;

public class Bridge {
    public Object owner;
}
