// Compile-only stand-in for the unidentified marker interface that the copy in ProxyMarker.java extends.
package unnamed;

public interface ViewHolderBase {
}
