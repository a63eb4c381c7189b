/*
 * Four directions an overlay can travel; getEntries returns one list built once from values().
 */
package com.draravik.signage;

import kotlin.enums.EnumEntries;

public enum OverlayDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    TOP_TO_BOTTOM,
    BOTTOM_TO_TOP;

    private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
