// Compile-only stand-in for a kotlinx helper (obfuscated name) as the copy in ForwardingCollector.kt calls it.
package kotlinx.coroutines;

public final class a {
    public static void c(Object value) {
        throw new UnsupportedOperationException();
    }
}
