// Compile-only stand-in for kotlinx's Job.getCancellationException as the copy in ResumeTask.kt calls it.
package unnamed;

import java.util.concurrent.CancellationException;

public interface JobBase {
    CancellationException getCancellationException();
}
