/*
 * Pairs an id with a mutable list of zones.
 */
package com.draravik.signage

data class LayoutZonesPayload(val id: String, val zones: MutableList<LayoutZone>)
