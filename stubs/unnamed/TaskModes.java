// Compile-only stand-in for kotlinx's scheduling NonBlockingContext as the copy in ResumeTask.kt reads it.
package unnamed;

public final class TaskModes {
    public static boolean nonBlocking;
}
