// Compile-only stand-in for kotlin's KMappedMarker as the copy in CharSequenceIterator.java implements it.
package unnamed;

public interface ReadOnlyMarker {
}
