// Compile-only stand-in for media3's MediaSourceEventListener as the copies in CallbackRunnable.java and DispatchRunnable.kt (task 3) call it.
package unnamed;

import java.io.IOException;

public class Dispatcher {
    public void onLoadError(int windowIndex, ItemRef periodId, LoadInfo loadInfo, Scope2 loadData, IOException error, boolean wasCanceled) {
        throw new UnsupportedOperationException();
    }

    public void dispatch(int windowIndex, ItemRef periodId, Scope2 loadData) {
        throw new UnsupportedOperationException();
    }
}
