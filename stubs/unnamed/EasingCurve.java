// Compile-only stand-in for constraintlayout's Easing curve as the copy in CurveInterpolator.java calls it.
package unnamed;

public class EasingCurve {
    public double evaluate(double x) {
        throw new UnsupportedOperationException();
    }
}
