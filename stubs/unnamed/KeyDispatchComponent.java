// Compile-only stand-in for androidx.core's KeyEventDispatcher.Component as the copy in KeyDispatchDelegate.java implements it.
package unnamed;

import android.view.KeyEvent;

public interface KeyDispatchComponent {
    boolean superDispatchKeyEvent(KeyEvent event);
}
