// Compile-only stand-in for the safe-cast lambda as the copy in ContextKey2.kt receives it.
package unnamed;

public interface ElementCast {
}
