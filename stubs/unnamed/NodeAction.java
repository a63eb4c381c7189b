// Compile-only stand-in for androidx.core's AccessibilityNodeInfoCompat.AccessibilityActionCompat as the copy in SliderAccessibilityHelper.java names it.
package unnamed;

public class NodeAction {
    /**
     * SET_PROGRESS is never assigned here, so it stays null, unlike androidx's
     * ACTION_SET_PROGRESS, which is a non-null constant.
     */
    public static NodeAction SET_PROGRESS;
}
