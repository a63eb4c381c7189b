/*
 * Four repeat intervals for a schedule; getEntries returns one list built once from values().
 */
package com.draravik.signage;

import kotlin.enums.EnumEntries;

public enum ScheduleRepeat {
    ONCE,
    DAILY,
    WEEKLY,
    MONTHLY;

    private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
