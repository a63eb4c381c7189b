package com.draravik.signage

/** Payload carrying a playlist's id and its ordered items. */
data class PlaylistItemsPayload(val id: String, val items: List<PlaylistItem>)
