// Compile-only stand-in for media3's Util.intToStringMaxRadix as the copy in SampleKey.java calls it.
package unnamed;

public class RadixStrings {
    public static String toMaxRadix(int value) {
        throw new UnsupportedOperationException();
    }
}
