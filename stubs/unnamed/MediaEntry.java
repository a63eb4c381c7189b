// Compile-only stand-in for media3's MediaItem as the copy in SampleKey.java names it.
package unnamed;

public class MediaEntry {
}
