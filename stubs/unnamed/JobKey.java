// Compile-only stand-in for kotlinx's Job.Key as the copy in ResumeTask.kt reads it.
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Job;

public final class JobKey {
    public static CoroutineContext.Key<Job> instance;
}
