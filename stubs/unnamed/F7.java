// Compile-only stand-in for kotlinx's Channel as the copy in ChannelDelegate.kt implements it.
package unnamed;

import java.util.concurrent.CancellationException;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.selects.SelectClause1;

public interface F7 {
    void c(CancellationException cause);

    Object d(Ma ma, Object element);

    void g(Function1<? super Throwable, Unit> handler);

    boolean h(Throwable cause);

    C6 iterator();

    SelectClause1<Object> k();

    SelectClause1<Object> m();

    Object n(ContinuationImpl continuation);

    Object p();

    Object q(Object element);

    void z(CancellationException cause);
}
