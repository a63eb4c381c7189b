// Compile-only stand-in for media3's MediaCodecInfo as the copy in CodecConfig.java names it.
package unnamed;

public class CodecInfo {
}
