// Compile-only stand-in for kotlinx's BufferedChannel (obfuscated name) as the copy in ChannelDelegate.kt calls it.
package kotlinx.coroutines.channels;

import kotlin.Unit;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.selects.SelectClause1;
import unnamed.Ma;

/**
 * Every method throws UnsupportedOperationException, unlike a working kotlinx channel, which
 * sends, receives and closes elements.
 */
public class a {
    public static Object F(a channel, ContinuationImpl continuation) {
        throw new UnsupportedOperationException();
    }

    public Object d(Ma ma, Object element) {
        throw new UnsupportedOperationException();
    }

    public void g(Function1<? super Throwable, Unit> handler) {
        throw new UnsupportedOperationException();
    }

    public boolean j(Throwable cause, boolean cancel) {
        throw new UnsupportedOperationException();
    }

    public SelectClause1<Object> k() {
        throw new UnsupportedOperationException();
    }

    public SelectClause1<Object> m() {
        throw new UnsupportedOperationException();
    }

    public Object p() {
        throw new UnsupportedOperationException();
    }

    public Object q(Object element) {
        throw new UnsupportedOperationException();
    }
}
