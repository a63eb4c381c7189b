// Compile-only stand-in for kotlinx's scheduling.Task as the copy in ResumeTask.kt extends it.
package unnamed;

public abstract class TaskBase implements Runnable {
    public Object taskContext;

    public TaskBase(long submissionTime, boolean taskContext) {
    }
}
