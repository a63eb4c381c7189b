// Compile-only stand-in for kotlinx's DistinctFlowImpl collector (obfuscated name) as the copy in DistinctFlow.kt creates it.
package kotlinx.coroutines.flow;

import kotlin.jvm.internal.Ref;
import unnamed.DistinctFlow;
import unnamed.FlowSink;

public final class b implements FlowSink {
    public b(DistinctFlow flow, Ref.ObjectRef<Object> previousKey, FlowSink collector) {
    }
}
