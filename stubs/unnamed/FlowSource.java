// Compile-only stand-in for kotlinx's Flow.collect in its JVM form as the copy in DistinctFlow.kt implements it.
package unnamed;

import kotlinx.coroutines.flow.FlowCollector;

public interface FlowSource {
    Object collect(FlowCollector<Object> collector, ResumeHandle continuation);
}
