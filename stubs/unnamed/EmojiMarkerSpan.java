// Compile-only stand-in for emoji2's EmojiSpan as the copy in MediaSupport.java names it.
package unnamed;

public class EmojiMarkerSpan {
}
