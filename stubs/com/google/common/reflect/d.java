// Compile-only stand-in for Guava's Types (obfuscated name) as the copies in com/google/common/reflect/a.java and b.java call it.
package com.google.common.reflect;

import java.lang.reflect.Type;

import unnamed.TypeHelper;

public class d {
    public static TypeHelper a;

    public static Type b(Type componentType) {
        throw new UnsupportedOperationException();
    }
}
