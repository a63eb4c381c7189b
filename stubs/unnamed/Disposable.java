// Compile-only stand-in for kotlinx's DisposableHandle as the copy in SelectClause2.kt calls it.
package unnamed;

public interface Disposable {
    void dispose();
}
