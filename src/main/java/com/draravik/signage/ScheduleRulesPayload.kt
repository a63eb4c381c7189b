package com.draravik.signage

/** Payload carrying a list of schedule rules. */
data class ScheduleRulesPayload(val rules: List<ScheduleRule>)
