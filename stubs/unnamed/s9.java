// Compile-only stand-in for a kotlinx job state class as the copy in ChannelDelegate.kt tests for it.
package unnamed;

public class s9 {
}
