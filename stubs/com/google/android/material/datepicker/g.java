// Compile-only stand-in for Material's DateFormatTextWatcher as the copy in ActionRunnable.kt (kind 4) uses it.
package com.google.android.material.datepicker;

import android.widget.TextView;
import java.text.DateFormat;

public class g {
    public TextView c;
    public DateFormat f;

    public void a() {
        throw new UnsupportedOperationException();
    }
}
