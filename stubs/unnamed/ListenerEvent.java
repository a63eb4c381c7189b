// Compile-only stand-in for Guava's Function as the copy in com/google/common/util/concurrent/c.java names it.
package unnamed;

public class ListenerEvent {
}
