// Compile-only stand-in for kotlinx's FlowCollector as the copy in DistinctFlow.kt names it.
package unnamed;

public interface FlowSink {
}
