// Compile-only stand-in for androidx.customview's ExploreByTouchHelper as the copy in SliderAccessibilityHelper.java extends it.
package unnamed;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

public abstract class VirtualViewHelper {
    public VirtualViewHelper(View host) {
    }

    public abstract int getVirtualViewAt(float x, float y);

    public abstract void getVisibleVirtualViews(ArrayList virtualViewIds);

    public abstract boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments);

    public abstract void onPopulateNodeForVirtualView(int virtualViewId, NodeInfoWrapper node);

    /**
     * Throws here; ExploreByTouchHelper instead reports the virtual view's content change.
     */
    public void invalidateVirtualView(int virtualViewId) {
        throw new UnsupportedOperationException();
    }
}
