// Compile-only stand-in for Material's BaseSlider (obfuscated name) as the copy in SliderAccessibilityHelper.java calls it.
package com.google.android.material.slider;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.util.List;

public class b extends View {
    public float j0;
    public float f0;
    public float e0;

    public b(Context context) {
        super(context);
    }

    /**
     * Throws in this stub, whereas Material's slider returns its thumb values; getValueFrom and
     * getValueTo below throw too.
     */
    public List<Float> getValues() {
        throw new UnsupportedOperationException();
    }

    public float getValueFrom() {
        throw new UnsupportedOperationException();
    }

    public float getValueTo() {
        throw new UnsupportedOperationException();
    }

    public void v(int index, Rect bounds) {
        throw new UnsupportedOperationException();
    }

    public boolean t(int index, float value) {
        throw new UnsupportedOperationException();
    }

    public void w() {
        throw new UnsupportedOperationException();
    }

    public boolean k() {
        throw new UnsupportedOperationException();
    }
}
