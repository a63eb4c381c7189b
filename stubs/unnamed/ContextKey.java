// Compile-only stand-in for kotlin's CoroutineContext.Key as the kotlinx and media3 copies name it.
package unnamed;

public interface ContextKey {
}
