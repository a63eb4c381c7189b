// Compile-only stand-in for Guava's private Types.ClassOwnership as the copy in com/google/common/reflect/a.java calls it.
package unnamed;

public class Types$ClassOwnership {
    public static Types$ClassOwnership c;

    public Class a(Class rawType) {
        throw new UnsupportedOperationException();
    }
}
