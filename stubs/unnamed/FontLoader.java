// Compile-only stand-in for emoji2's FontRequestEmojiCompatConfig.FontRequestMetadataLoader as the copy in DispatchRunnable.kt (task 0) uses it.
package unnamed;

import java.util.concurrent.Executor;

public class FontLoader implements FontProvider {
    public Object lock;
    public Executor executor;

    @Override
    public void load(LoadCallback callback) {
        throw new UnsupportedOperationException();
    }
}
