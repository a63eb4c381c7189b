// Compile-only stand-in for media3's DecoderInputBuffer as the copy in MediaSupport.java writes it.
package unnamed;

public class InputBuffer {
    public int flags;
}
