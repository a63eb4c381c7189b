// Compile-only stand-in for media3's Timeline.Period as the copies in ActionRunnable.kt (kind 7) and DispatchRunnable.kt (task 2) use it.
package unnamed;

public class Default {
    public long offset;
}
