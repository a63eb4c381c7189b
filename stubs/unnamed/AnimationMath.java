// Compile-only stand-in for Material's AnimationUtils as the copy in EaseOutCurve.java calls it.
package unnamed;

public class AnimationMath {
    /**
     * Throws, while Material's AnimationUtils.lerp returns start + fraction * (end - start).
     */
    public static float lerp(float start, float end, float fraction) {
        throw new UnsupportedOperationException();
    }
}
