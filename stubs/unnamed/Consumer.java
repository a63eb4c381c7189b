// Compile-only stand-in for an unidentified consumer as the copy in ActionRunnable.kt (kind 11) calls it.
package unnamed;

public interface Consumer {
    void accept(Object value);
}
