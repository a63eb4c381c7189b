// Compile-only stand-in for kotlinx's AbstractFlow (obfuscated name) as the copy in FlowAdapter.java extends it.
package kotlinx.coroutines.flow;

public class a {
}
