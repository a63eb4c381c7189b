// Compile-only stand-in for Material's ViewUtils.RelativePadding as the copy in MediaSupport.java uses it.
package unnamed;

public class PaddingState {
    public int start, top, end, bottom;
}
