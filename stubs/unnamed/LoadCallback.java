// Compile-only stand-in for emoji2's BackgroundDefaultLoader load callback as the copy in DispatchRunnable.kt (task 0) builds it.
package unnamed;

import java.util.concurrent.ThreadPoolExecutor;

public class LoadCallback {
    public LoadCallback(InitCallback callback, ThreadPoolExecutor executor) {
    }
}
