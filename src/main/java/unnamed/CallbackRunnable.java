/*
 * Hands a load error to a listener when the runnable runs, choosing the route by kind. Kind 0
 * takes the window index and period id from a Request in first and calls onLoadError on the
 * Dispatcher in second. Any other kind unpacks those two values from the Pair in second and calls
 * the listener of the Owner reached through the PairHolder in first. loadInfo, scope, exception
 * and flag pass through unchanged on both routes.
 */
package unnamed;

import android.util.Pair;

import java.io.IOException;

public final class CallbackRunnable implements Runnable{
    public final int kind;

    public final Object first, second;
    public final LoadInfo loadInfo;
    public final Scope2 scope;
    public final IOException exception;
    public final boolean flag;

    public CallbackRunnable(Object first, Object second, LoadInfo loadInfo, Scope2 scope, IOException exception, boolean flag, int kind){
        this.kind = kind;

        this.first = first;
        this.second = second;
        this.loadInfo = loadInfo;
        this.scope = scope;
        this.exception = exception;
        this.flag = flag;
    }

    @Override
    public final void run(){
        // Every kind other than 0 takes the Pair route, so first and second must hold the types
        // that route casts to, or run throws ClassCastException.
        switch(this.kind) {
            case 0: {
                final Request request = (Request) this.first;
                final int a = request.windowIndex;
                final ItemRef b = request.periodId;

                ((Dispatcher) this.second).onLoadError(a, b, this.loadInfo, this.scope, this.exception, this.flag);

                break;
            }
            default: {
                final PairHolder pair = (PairHolder) this.first;
                final Pair pair_second = (Pair) this.second;

                // Unboxing throws NullPointerException if the pair's first value is null.
                final int a = (Integer) pair_second.first;
                final ItemRef b = (ItemRef) pair_second.second;

                Dispatcher2 pair_holder = ((Dispatcher2) ((Owner) pair.owner).listener);
                pair_holder.onLoadError(a, b, this.loadInfo, this.scope, this.exception, this.flag);

                break;
            }
        }
    }
}
