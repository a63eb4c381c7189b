/*
 * Forwards every superDispatchKeyEvent call to the wrapped KeyEventHandler and returns its handled
 * flag unchanged, so this class adds no key logic of its own.
 */
package unnamed;

import android.view.KeyEvent;

public final class KeyDispatchDelegate implements KeyDispatchComponent {
   public final KeyEventHandler delegate;

   public KeyDispatchDelegate(KeyEventHandler delegate) {
      this.delegate = delegate;
   }

   @Override
   public final boolean superDispatchKeyEvent(KeyEvent event) {
      return this.delegate.handleKeyEvent(event);
   }
}
