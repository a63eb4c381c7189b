// Compile-only stand-in for kotlinx's SelectClause as the copy in ChannelDelegate.kt returns it.
package unnamed;

public interface H9 {
}
