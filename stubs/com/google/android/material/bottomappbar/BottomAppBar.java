// Compile-only stand-in for Material's BottomAppBar as the copy in HandlerPostUtils.java calls it.
package com.google.android.material.bottomappbar;

public class BottomAppBar {
    /**
     * Throws here; a real view sets its shadow color.
     */
    public void setOutlineSpotShadowColor(int color) {
        throw new UnsupportedOperationException();
    }

    public void setOutlineAmbientShadowColor(int color) {
        throw new UnsupportedOperationException();
    }
}
