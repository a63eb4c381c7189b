// Compile-only stand-in for a media3 owner of the handler holder as the copy in ActionRunnable.kt (kind 5) reads it.
package unnamed;

public class PlayerOwner {
    public ComponentHolder componentHolder;
}
