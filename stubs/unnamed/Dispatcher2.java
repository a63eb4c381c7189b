// Compile-only stand-in for media3's forwarded MediaSourceEventListener as the copy in CallbackRunnable.java calls it.
package unnamed;

import java.io.IOException;

public class Dispatcher2 {
    public void onLoadError(int windowIndex, ItemRef periodId, LoadInfo loadInfo, Scope2 loadData, IOException error, boolean wasCanceled) {
        throw new UnsupportedOperationException();
    }
}
