// Compile-only stand-in for the select-clause parameter type as the copy in SelectClause2.kt stores it.
package unnamed;

public interface ClauseParam {
}
