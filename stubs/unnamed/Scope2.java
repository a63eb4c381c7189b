// Compile-only stand-in for media3's MediaLoadData as the copy in CallbackRunnable.java names it.
package unnamed;

public class Scope2 {
}
