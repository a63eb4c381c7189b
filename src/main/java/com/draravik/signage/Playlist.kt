package com.draravik.signage

import java.util.UUID

/** A named, ordered list of items. */
data class Playlist(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    val items: MutableList<PlaylistItem> = mutableListOf(),
    var updatedAt: Long = System.currentTimeMillis()
)
