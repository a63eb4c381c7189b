/*
 * A marker interface that adds no members to ViewHolderBase.
 */
package unnamed;

public interface ProxyMarker extends ViewHolderBase {
}
