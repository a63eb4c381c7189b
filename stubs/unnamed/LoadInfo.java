// Compile-only stand-in for media3's LoadEventInfo as the copy in CallbackRunnable.java names it.
package unnamed;

public class LoadInfo {
}
