// Compile-only stand-in for the type of Guava's Types static field read as d.a by the copies in com/google/common/reflect/a.java and b.java.
package unnamed;

public class TypeHelper {
}
