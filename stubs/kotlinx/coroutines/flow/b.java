// Compile-only stand-in for kotlinx's DistinctFlowImpl collector (obfuscated name) as the copy in DistinctFlow.kt creates it.
package kotlinx.coroutines.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Ref;
import unnamed.DistinctFlow;

public final class b implements FlowCollector<Object> {
    public b(DistinctFlow flow, Ref.ObjectRef<Object> previousKey, FlowCollector<Object> collector) {
    }

    @Override
    public Object emit(Object value, Continuation<? super Unit> continuation) {
        throw new UnsupportedOperationException();
    }
}
