// Compile-only stand-in for kotlinx's handleCoroutineException as the copy in ResumeTask.kt calls it.
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class CoroutineErrors {
    public static void handle(CoroutineContext context, Throwable exception) {
        throw new UnsupportedOperationException();
    }
}
