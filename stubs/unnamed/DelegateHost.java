// Compile-only stand-in for appcompat's AppCompatDelegateImpl as the copy in DialogContentLayout.java calls it.
package unnamed;

import android.view.KeyEvent;

public class DelegateHost {
    public boolean dispatchKeyEvent(KeyEvent event) {
        throw new UnsupportedOperationException();
    }

    public Object getPanelState(int featureId) {
        throw new UnsupportedOperationException();
    }

    public void closePanel(Object panel, boolean doCallback) {
        throw new UnsupportedOperationException();
    }
}
