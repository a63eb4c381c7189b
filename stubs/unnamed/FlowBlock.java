// Compile-only stand-in for the suspend block type as the copy in FlowAdapter.java stores it.
package unnamed;

public interface FlowBlock {
}
