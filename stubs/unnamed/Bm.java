// Compile-only stand-in for the R8-merged helper that the Guava and kotlinx copies call.
package unnamed;

public final class Bm {
    public static final Object j = new Object();

    public static String I(String template, Object... args) {
        throw new UnsupportedOperationException();
    }
}
