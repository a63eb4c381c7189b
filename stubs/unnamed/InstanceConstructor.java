// Compile-only stand-in for gson's ObjectConstructor as the copy in MediaSupport.java implements it.
package unnamed;

public interface InstanceConstructor {
    Object construct();
}
