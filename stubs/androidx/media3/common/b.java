// Compile-only stand-in for media3's Format as the copies in CodecConfig.java and MediaSupport.java use it.
package androidx.media3.common;

public class b {
    public String m;
}
