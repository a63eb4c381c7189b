// Compile-only stand-in for emoji2's EmojiCompat.MetadataRepoLoaderCallback as the copy in DispatchRunnable.kt (task 0) calls it.
package unnamed;

public class InitCallback {
    public void onFailed(Throwable throwable) {
        throw new UnsupportedOperationException();
    }
}
