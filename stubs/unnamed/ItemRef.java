// Compile-only stand-in for media3's MediaSource.MediaPeriodId as the copies in CallbackRunnable.java, ActionRunnable.kt and DispatchRunnable.kt use it.
package unnamed;

public class ItemRef {
    public Object uid;

    public boolean isAd() {
        throw new UnsupportedOperationException();
    }
}
