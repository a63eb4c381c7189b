// Compile-only stand-in for Guava's private Types.ParameterizedTypeImpl as the copy in com/google/common/reflect/a.java calls it.
package unnamed;

import java.lang.reflect.Type;

public class Types$ParameterizedTypeImpl implements Type {
    public Types$ParameterizedTypeImpl(Type ownerType, Class rawType, Type[] typeArguments) {
        throw new UnsupportedOperationException();
    }
}
