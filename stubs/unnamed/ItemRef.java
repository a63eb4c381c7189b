// Compile-only stand-in for media3's MediaSource.MediaPeriodId as the copy in CallbackRunnable.java names it.
package unnamed;

public class ItemRef {
}
