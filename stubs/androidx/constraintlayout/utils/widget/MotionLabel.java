// Compile-only stand-in for constraintlayout's MotionLabel as the copy in LabelOutlineProvider.java reads it.
package androidx.constraintlayout.utils.widget;

import android.content.Context;
import android.view.View;

public class MotionLabel extends View {
    public float q;
    public float r;

    public MotionLabel(Context context) {
        super(context);
    }
}
