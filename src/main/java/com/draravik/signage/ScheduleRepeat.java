package com.draravik.signage;

import unnamed.Pf;

public enum ScheduleRepeat {
    ONCE,
    DAILY,
    WEEKLY,
    MONTHLY;

    /**
     * Built once from values(), so entries keep declaration order.
     */
    private static final Pf $ENTRIES = kotlin.enums.a.a(values());

    public static Pf getEntries() {
        return $ENTRIES;
    }
}
