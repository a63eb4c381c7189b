// Compile-only stand-in for appcompat's ContextThemeWrapper as the copy in DialogContentLayout.java names it.
package unnamed;

import android.view.ContextThemeWrapper;

public class ThemedContext extends ContextThemeWrapper {
}
