/*
 * Callback that takes a view and its window insets and returns the insets to pass on.
 */
package unnamed;

import android.view.View;

public interface InsetsListener{
	InsetsSnapshot onApplyWindowInsets(View view, InsetsSnapshot insets);
}
