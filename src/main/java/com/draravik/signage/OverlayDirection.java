package com.draravik.signage;

import unnamed.Pf;

public enum OverlayDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    TOP_TO_BOTTOM,
    BOTTOM_TO_TOP;

    /**
     * Built once from values(), so entries keep declaration order.
     */
    private static final Pf $ENTRIES = kotlin.enums.a.a(values());

    public static Pf getEntries() {
        return $ENTRIES;
    }
}
