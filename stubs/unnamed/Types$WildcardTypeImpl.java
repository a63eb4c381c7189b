// Compile-only stand-in for Guava's Types.WildcardTypeImpl as the copy in com/google/common/reflect/a.java calls it.
package unnamed;

import java.lang.reflect.Type;

public class Types$WildcardTypeImpl implements Type {
    public Types$WildcardTypeImpl(Type[] lowerBounds, Type[] upperBounds) {
        throw new UnsupportedOperationException();
    }
}
