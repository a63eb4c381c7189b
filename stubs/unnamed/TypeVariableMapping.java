// Compile-only stand-in for the resolver Guava's TypeResolver.TypeTable.resolve passes on, as the copy in com/google/common/reflect/a.java builds it.
package unnamed;

import java.lang.reflect.TypeVariable;

public class TypeVariableMapping {
    public TypeVariableMapping(TypeVariable var, ZE table) {
        throw new UnsupportedOperationException();
    }
}
