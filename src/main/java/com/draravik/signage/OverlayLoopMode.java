/*
 * Three overlay repeat modes; getEntries returns one list of them, built once from values().
 */
package com.draravik.signage;

import kotlin.enums.EnumEntries;

public enum OverlayLoopMode {
    CONTINUOUS,
    BOUNCE,
    STATIC;

    private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
