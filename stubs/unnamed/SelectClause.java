// Compile-only stand-in for kotlinx's SelectClause1 as the copy in Channel.kt names it.
package unnamed;

public interface SelectClause {
}
