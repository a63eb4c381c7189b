// Compile-only stand-in for Guava's ImmutableSet.Builder (obfuscated name) as the copy in com/google/common/reflect/b.java calls it.
package com.google.common.collect;

public class S {
    public void Q(Class element) {
        throw new UnsupportedOperationException();
    }

    public void T_2(Class element) {
        throw new UnsupportedOperationException();
    }
}
