// Compile-only stand-in for the pooled-object type as the copy in ObjectPool.kt names it.
package unnamed;

public interface Poolable {
}
