package com.draravik.signage

/** A zone of the active layout (null = the implicit full-screen zone) with the items it plays. */
data class ZonePlayback(val zone: LayoutZone?, val items: List<BasicModeItem>)
