// Compile-only stand-in for emoji2's EmojiCompatInitializer.BackgroundDefaultLoader as the copy in DispatchRunnable.kt (task 0) reads it.
package unnamed;

public class FontRequestHolder {
    public Object request;
}
