// Compile-only stand-in for the select-clause function type as the copy in SelectClause2.kt stores it.
package unnamed;

public interface ClauseFunction {
}
