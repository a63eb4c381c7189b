// Compile-only stand-in for kotlinx's CompletedExceptionally as the copy in ResumeTask.kt reads it.
package unnamed;

public class ExceptionalResult {
    public Throwable cause;
}
