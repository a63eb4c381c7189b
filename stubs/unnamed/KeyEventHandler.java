// Compile-only stand-in for the key-event delegate as the copy in KeyDispatchDelegate.java calls it.
package unnamed;

import android.view.KeyEvent;

public class KeyEventHandler {
    public boolean handleKeyEvent(KeyEvent event) {
        throw new UnsupportedOperationException();
    }
}
