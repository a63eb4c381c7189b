// Compile-only stand-in for Guava's private TypeResolver.TypeTable as the copy in com/google/common/reflect/a.java calls it.
package unnamed;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public class ZE {
    public Type h(TypeVariable var, TypeVariableMapping mapping) {
        throw new UnsupportedOperationException();
    }
}
