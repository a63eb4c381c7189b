// Compile-only stand-in for kotlinx's channels.ChannelIterator as the copy in Channel.kt names it.
package unnamed;

public interface ChannelIterator {
}
