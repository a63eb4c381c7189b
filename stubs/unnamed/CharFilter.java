// Compile-only stand-in for Guava's CharMatcher as the copy in CharPredicate.java extends it.
package unnamed;

public abstract class CharFilter {
    public abstract boolean matches(char c);

    /**
     * Guava's CharMatcher.apply returns matches for the character, but this throws.
     */
    public boolean apply(Object character) {
        throw new UnsupportedOperationException();
    }
}
