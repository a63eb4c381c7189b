// Compile-only stand-in for kotlin's CoroutineContext as the copy in ChannelDelegate.kt names it.
package unnamed;

public interface ab {
}
