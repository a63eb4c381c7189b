// Compile-only stand-in for kotlin's Continuation as the copy in ResumeTask.kt reads it.
package unnamed;

import kotlin.coroutines.CoroutineContext;

public interface ContinuationBase {
    CoroutineContext getContext();
}
