// Compile-only stand-in for Material's ViewUtils.OnApplyWindowInsetsListener as the copy in MediaSupport.java implements it.
package unnamed;

import android.view.View;

public interface InsetsPaddingListener {
    InsetsSnapshot onApplyInsetsWithPadding(View view, InsetsSnapshot insets, PaddingState padding);
}
