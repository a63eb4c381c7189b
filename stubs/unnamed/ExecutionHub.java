// Compile-only stand-in for Guava's ImmediateFuture as the copy in com/google/common/util/concurrent/c.java calls it.
package unnamed;

import java.util.logging.Logger;

public class ExecutionHub {
    public static Logger LOGGER;
}
