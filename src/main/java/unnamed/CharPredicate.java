/*
 * Adapts matches(char) to the generic apply by unboxing the argument as a Character.
 */
package unnamed;

public abstract class CharPredicate extends CharFilter {

    @Override
    public final boolean apply(Object object) {
        return this.matches((char) ((Character) object).charValue());
    }
}
