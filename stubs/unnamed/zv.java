// Compile-only stand-in for kotlinx's state-flow type as the copy in ForwardingCollector.kt casts to it.
package unnamed;

public interface zv {
}
