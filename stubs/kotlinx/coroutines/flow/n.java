// Compile-only stand-in for kotlinx's MutableStateFlow (obfuscated name) as the copy in ForwardingCollector.kt sets its value.
package kotlinx.coroutines.flow;

public class n {
    public void h(Object value) {
        throw new UnsupportedOperationException();
    }
}
