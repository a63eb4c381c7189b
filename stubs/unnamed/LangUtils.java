// Compile-only stand-in for kotlin's Intrinsics.checkNotNullParameter as the copy in CharSequenceIterator.java calls it.
package unnamed;

public final class LangUtils {
    public static void checkNotNull(Object value, String name) {
        throw new UnsupportedOperationException();
    }
}
