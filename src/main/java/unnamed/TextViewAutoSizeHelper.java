/*
 * Groups static forwards to TextView auto-size and font-variation methods, so callers reach them
 * through a single class.
 */
package unnamed;

import android.widget.TextView;

public abstract class TextViewAutoSizeHelper {
    public static int getTextAutoSizeGranularity(TextView textView) {
        return textView.getAutoSizeStepGranularity();
    }

    /**
     * The min, max and step values are all read in the given unit, which is a TypedValue complex
     * unit.
     */
    public static void setTextAutoSizeUniform(TextView textView, int autoSizeMinTextSize, int autoSizeMaxTextSize, int autoSizeStepGranularity, int unit) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(autoSizeMinTextSize, autoSizeMaxTextSize, autoSizeStepGranularity, unit);
    }

    public static void setTextAutoSizePresetSizes(TextView textView, int[] presetSizes, int unit) {
        textView.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes, unit);
    }

    /**
     * The boolean from setFontVariationSettings is passed through unchanged.
     */
    public static boolean setFontVariation(TextView textView, String variationSettings) {
        return textView.setFontVariationSettings(variationSettings);
    }
}
