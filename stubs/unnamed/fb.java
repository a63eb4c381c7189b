// Compile-only stand-in for the scope holder as the copy in ForwardingCollector.kt calls it.
package unnamed;

public class fb {
    public Object i() {
        throw new UnsupportedOperationException();
    }
}
