// Compile-only stand-in for media3's Player as the copy in PlayerControlListener.java names it.
package unnamed;

public interface Lock {
}
