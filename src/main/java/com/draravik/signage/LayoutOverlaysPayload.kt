/*
 * Pairs a layout id with its list of overlay configurations.
 */
package com.draravik.signage

data class LayoutOverlaysPayload(val id: String, val overlays: List<OverlayConfig>)
