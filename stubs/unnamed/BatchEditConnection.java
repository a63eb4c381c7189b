// Compile-only stand-in for emoji2's input connection as the copy in MediaSupport.java calls it.
package unnamed;

public class BatchEditConnection {
    public void beginBatchEdit() {
        throw new UnsupportedOperationException();
    }

    public void endBatchEdit() {
        throw new UnsupportedOperationException();
    }
}
