/*
 * Fleet pull data: version, type, source device domain and peers.
 */
package com.draravik.signage

data class FleetPullPayload(
    val version: Long,
    val type: String,
    val sourceDeviceDomain: String,
    val peers: List<String>
)
