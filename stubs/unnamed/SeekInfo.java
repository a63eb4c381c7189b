// Compile-only stand-in for media3's SeekMap as the copy in MediaSupport.java names it.
package unnamed;

public class SeekInfo {
}
