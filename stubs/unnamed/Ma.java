// Compile-only stand-in for kotlin's Continuation as the kotlinx copies name it.
package unnamed;

public interface Ma {
}
