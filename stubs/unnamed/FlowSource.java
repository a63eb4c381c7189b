// Compile-only stand-in for kotlinx's Flow.collect in its JVM form as the copy in DistinctFlow.kt implements it.
package unnamed;

public interface FlowSource {
    Object collect(FlowSink collector, ResumeHandle continuation);
}
