// Compile-only stand-in for appcompat's ActivityChooserView as the copy in ChooserAdapter.java calls it.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.ViewGroup;

public abstract class ActivityChooserView extends ViewGroup {
    public ActivityChooserView(Context context) {
        super(context);
    }
}
