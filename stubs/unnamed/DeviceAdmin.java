// Compile-only stand-in for the R8-merged helper that the Guava, media3 and appcompat copies call.
package unnamed;

import android.graphics.Typeface;

public class DeviceAdmin {
    /**
     * Guava's checkArgument throws IllegalArgumentException only when the expression is false, but
     * this always throws.
     */
    public static void checkArgument(boolean expression, String template, long arg) {
        throw new UnsupportedOperationException();
    }

    public static void requireArgument(boolean expression, String template, Object arg) {
        throw new UnsupportedOperationException();
    }

    public static boolean areEqual(Object a, Object b) {
        throw new UnsupportedOperationException();
    }

    public void applyTypeface(Typeface typeface) {
        throw new UnsupportedOperationException();
    }
}
