// Compile-only stand-in for kotlinx's FlowCollector.emit in its JVM form as the collector copies implement it.
package unnamed;

public interface Uh {
    Object m(Object element, Ma ma);
}
