// Compile-only stand-in for Material's EdgeTreatment (R8-merged base) as the copies in EaseOutCurve.java and RoundedTipShape.java extend it.
package unnamed;

public abstract class Frame {
    public Frame(int id) {
    }

    public float interpolate(float leftOffset, float rightOffset) {
        throw new UnsupportedOperationException();
    }

    public void drawCurve(float length, float center, float interpolation, EdgePath path) {
        throw new UnsupportedOperationException();
    }
}
