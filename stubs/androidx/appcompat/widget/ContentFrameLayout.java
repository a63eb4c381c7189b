// Compile-only stand-in for appcompat's ContentFrameLayout as the copy in DialogContentLayout.java extends it.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class ContentFrameLayout extends FrameLayout {
    public ContentFrameLayout(Context context) {
        super(context);
    }
}
