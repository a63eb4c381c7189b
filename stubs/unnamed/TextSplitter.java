// Compile-only stand-in for androidx.core's MathUtils as the copy in SliderAccessibilityHelper.java calls it.
package unnamed;

public class TextSplitter {
    public static float clamp(float value, float min, float max) {
        throw new UnsupportedOperationException();
    }
}
