// Compile-only stand-in for kotlin's addSuppressed as the copy in ResumeTask.kt calls it.
package unnamed;

public final class ThrowableUtils {
    public static void addSuppressed(Throwable target, Throwable suppressed) {
        throw new UnsupportedOperationException();
    }
}
