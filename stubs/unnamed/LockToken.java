// Compile-only stand-in for media3's DecoderCounters as the copy in ActionRunnable.kt (kinds 1, 18) locks on it.
package unnamed;

public class LockToken {
}
