/*
 * Subclasses the coroutines flow base and keeps the given FlowBlock in a final field.
 */
package unnamed;

public final class FlowAdapter extends kotlinx.coroutines.flow.a{
    public final FlowBlock block;

    public FlowAdapter(final FlowBlock block){
        this.block = block;
    }
}
