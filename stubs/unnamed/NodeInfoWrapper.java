// Compile-only stand-in for androidx.core's AccessibilityNodeInfoCompat as the copy in SliderAccessibilityHelper.java calls it.
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

public class NodeInfoWrapper {
    public AccessibilityNodeInfo info;

    public void addCompatAction(NodeAction action) {
        throw new UnsupportedOperationException();
    }

    public void addAction(int action) {
        throw new UnsupportedOperationException();
    }

    public void setClassName(CharSequence className) {
        throw new UnsupportedOperationException();
    }
}
