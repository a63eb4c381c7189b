/*
 * Per-zone fit choice: AUTO or one of two explicit scalings; getEntries returns an entry list
 * built once from values().
 */
package com.draravik.signage;

import kotlin.enums.EnumEntries;

public enum ZoneFitOverride {

    AUTO,
    /** zoom-to-fill, crop the excess. */
    CROP_TO_FILL,
    /** zoom-to-fit, contain the whole source. */
    LETTERBOX;

    private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
