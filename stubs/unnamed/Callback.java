// Compile-only stand-in for the app Runnable type that HandlerPostUtils.java's post helper takes (the helper has no caller).
package unnamed;

public interface Callback extends Runnable {
}
