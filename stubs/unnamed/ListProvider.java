// Compile-only stand-in for the media3 period-queue source as the copy in DispatchRunnable.kt (task 2) calls it.
package unnamed;

import java.util.List;

public interface ListProvider {
    List<Object> currentItems();
}
