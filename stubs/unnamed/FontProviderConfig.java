// Compile-only stand-in for emoji2's FontRequestEmojiCompatConfig as the copy in DispatchRunnable.kt (task 0) reads it.
package unnamed;

public class FontProviderConfig {
    public Object loader;
}
