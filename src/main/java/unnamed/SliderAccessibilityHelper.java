/*
 * Exposes each thumb of a material slider as a virtual accessibility view whose id is its index in
 * getValues(). Hit tests and node bounds both pass the shared tempRect to v for an index and then
 * read it as that thumb's area. Actions compute a new value, ask t to apply it, and on success
 * call w, redraw and invalidate the virtual view. Because tempRect is reused by several methods,
 * their calls must not overlap.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

import com.draravik.signage.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SliderAccessibilityHelper extends VirtualViewHelper {
    public final Rect tempRect = new Rect();
    public final com.google.android.material.slider.b slider;

    public SliderAccessibilityHelper(final com.google.android.material.slider.b slider) {
        super(slider);
        this.slider = slider;
    }

    @Override
    public final int getVirtualViewAt(final float x, final float y) {
        for (int index = 0; index < this.slider.getValues().size(); ++index) {
            final Rect bounds = this.tempRect;
            this.slider.v(index, bounds);
            if (bounds.contains((int) x, (int) y)) {
                return index;
            }
        }

        return -1;
    }

    @Override
    public final void getVisibleVirtualViews(final ArrayList list) {
        // Lists every thumb, ids 0 to size-1, whether or not it is on screen.
        for (int index = 0; index < this.slider.getValues().size(); ++index) {
            list.add(index);
        }

    }

    @Override
    public final boolean onPerformActionForVirtualView(final int virtualViewId, final int action, final Bundle arguments) {
        final com.google.android.material.slider.b slider = this.slider;
        // A disabled slider refuses every action.
        if (!slider.isEnabled()) {
            return false;
        }
        // 4096 and 8192 are the platform's scroll forward and scroll backward actions. Anything
        // else is tried as set-progress.
        if (action != 4096 && action != 8192) {
            // Set-progress needs the progress argument. Missing arguments, or a value that t
            // rejects, return false.
            if (action == android.R.id.accessibilityActionSetProgress && arguments != null && arguments.containsKey(
                    "android.view.accessibility.action.ARGUMENT_PROGRESS_VALUE")) {
                final float value = arguments.getFloat("android.view.accessibility.action.ARGUMENT_PROGRESS_VALUE");
                if (slider.t(virtualViewId, value)) {
                    slider.w();
                    slider.postInvalidate();
                    this.invalidateVirtualView(virtualViewId);
                    return true;
                }
            }
        } else {
            float step = slider.j0;
            // A step of zero is treated as 1 so the count below stays finite.
            if (step == 0.0F) {
                step = 1.0F;
            }
            // Large ranges move in bigger steps so that about 20 actions cover the range
            final float stepCount = (slider.f0 - slider.e0) / step;
            final float maxSteps = 20;
            // A span f0 minus e0 of 1000 with step 1 gives 1000 steps, so step becomes 1 times
            // round(50), which is 50. A span of 15 keeps step 1.
            if (!(stepCount <= maxSteps)) {
                step *= (float) Math.round(stepCount / maxSteps);
            }

            if (action == 8192) {
                // Backward is negated before the k() check, so when k() is true both directions
                // are reversed.
                step = -step;
            }

            final float delta = slider.k() ? -step : step;

            // The moved value goes through TextSplitter.clamp with the slider's from and to values
            // before t is asked to apply it.
            final float value = TextSplitter.clamp(slider.getValues().get(virtualViewId) + delta,
                    slider.getValueFrom(), slider.getValueTo());
            // When t returns false nothing is redrawn and false is returned.
            if (slider.t(virtualViewId, value)) {
                slider.w();
                slider.postInvalidate();
                this.invalidateVirtualView(virtualViewId);
                return true;
            }
        }

        return false;
    }

    @Override
    public final void onPopulateNodeForVirtualView(final int virtualViewId, final NodeInfoWrapper node) {
        final AccessibilityNodeInfo info = node.info;
        // Set-progress is offered even when the slider is disabled. Backward is offered only above
        // valueFrom and forward only below valueTo.
        node.addCompatAction(NodeAction.SET_PROGRESS);
        final com.google.android.material.slider.b slider = this.slider;
        final List<Float> values = slider.getValues();
        final Float value = values.get(virtualViewId);
        final float floatValue = value;
        final float valueFrom = slider.getValueFrom();
        final float valueTo = slider.getValueTo();
        if (slider.isEnabled()) {
            if (floatValue > valueFrom) {
                node.addAction(8192);
            }

            if (floatValue < valueTo) {
                node.addAction(4096);
            }
        }

        // Range type 1 is the platform's float range type.
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(1, valueFrom, valueTo, floatValue));

        // The node reports the SeekBar class so services present the thumb as an adjustable
        // control.
        node.setClassName(SeekBar.class.getName());
        final StringBuilder description = new StringBuilder();
        if (slider.getContentDescription() != null) {
            description.append(slider.getContentDescription());
            description.append(",");
        }

        // Whole values print with no decimals and others with two, in the default locale: 3.0
        // reads "3" and 2.5 reads "2.50".
        final String formatted = String.format((int) floatValue == floatValue ? "%.0f" : "%.2f", value);
        final String valueLabel = slider.getContext().getString(R.string.material_slider_value);
        // With several thumbs, the last is labelled range end, the first range start and any
        // middle one gets an empty label. A single thumb uses the value label, so thumb 1 of 3 is
        // read as ", 20".
        final String label = values.size() > 1
                ? virtualViewId == slider.getValues().size() - 1 ? slider.getContext().getString(R.string.material_slider_range_end)
                : virtualViewId == 0 ? slider.getContext().getString(R.string.material_slider_range_start) : "" : valueLabel;
        final Locale locale = Locale.US;
        // The description is the slider's own description and a comma, if present, then the label,
        // a comma and the formatted value.
        info.setContentDescription(description.append(label + ", " + formatted).toString());

        // Bounds in parent come from the same v call used for hit testing, so touch and focus
        // areas agree.
        final Rect bounds = this.tempRect;
        slider.v(virtualViewId, bounds);
        info.setBoundsInParent(bounds);
    }
}
