package com.draravik.signage

import java.util.UUID

/** A schedule rule: a layout, a start and end time, and how it repeats. */
data class ScheduleRule(
    val id: String = UUID.randomUUID().toString(),
    var layoutId: String,
    var startTime: String,
    var endTime: String,
    var repeat: ScheduleRepeat = ScheduleRepeat.ONCE,
    var date: String = "",
    var daysOfWeek: Set<Int> = emptySet(),
    var enabled: Boolean = true
)
