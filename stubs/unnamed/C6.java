// Compile-only stand-in for kotlinx's BufferedChannel iterator as the copy in ChannelDelegate.kt creates it.
package unnamed;

public class C6 {
    public C6(kotlinx.coroutines.channels.a channel) {
    }
}
