// Compile-only stand-in for kotlinx's DispatchedContinuation as the copy in ResumeTask.kt reads it.
package unnamed;

import kotlin.coroutines.Continuation;

public interface DispatchedDelegate extends ContinuationBase {
    Continuation<Object> getContinuation();

    Object getCountOrElement();
}
