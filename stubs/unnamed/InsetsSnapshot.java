// Compile-only stand-in for androidx.core's WindowInsetsCompat as the copies in InsetsListener.java and MediaSupport.java call it.
package unnamed;

public class InsetsSnapshot {
    public int getBottomInset() {
        throw new UnsupportedOperationException();
    }

    public int getLeftInset() {
        throw new UnsupportedOperationException();
    }

    public int getRightInset() {
        throw new UnsupportedOperationException();
    }
}
