// Compile-only stand-in for Material's ShapePath as the copy in RoundedTipShape.java calls it.
package unnamed;

public class EdgePath {
    public void reset(float startX, float startY, float shadowStartAngle, float shadowSweepAngle) {
        throw new UnsupportedOperationException();
    }

    public void lineTo(float x, float y) {
        throw new UnsupportedOperationException();
    }
}
