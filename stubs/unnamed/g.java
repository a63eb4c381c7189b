// Compile-only stand-in for kotlinx's AbstractCoroutine<Unit> as the copy in ChannelDelegate.kt extends it.
package unnamed;

import java.util.concurrent.CancellationException;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Job;

public abstract class g implements Job {
    /**
     * Both arguments are dropped; kotlinx's AbstractCoroutine builds its context from the first.
     */
    public g(CoroutineContext context, boolean active) {
    }

    public final Object L() {
        throw new UnsupportedOperationException();
    }

    public String B() {
        throw new UnsupportedOperationException();
    }

    public final void y(Throwable cause) {
        throw new UnsupportedOperationException();
    }

    public void c(CancellationException cause) {
        throw new UnsupportedOperationException();
    }

    public void z(CancellationException cause) {
        throw new UnsupportedOperationException();
    }
}
