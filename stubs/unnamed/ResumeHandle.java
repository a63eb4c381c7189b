// Compile-only stand-in for kotlin's Continuation as the copy in DistinctFlow.kt names it.
package unnamed;

public interface ResumeHandle {
}
