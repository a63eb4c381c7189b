// Compile-only stand-in for emoji2's EmojiCompat.MetadataRepoLoader as the copy in DispatchRunnable.kt (task 0) calls it.
package unnamed;

public interface FontProvider {
    void load(LoadCallback callback);
}
