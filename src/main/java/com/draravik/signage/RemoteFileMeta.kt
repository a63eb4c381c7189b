package com.draravik.signage

/** Name, size and modification time of a remote file. */
data class RemoteFileMeta(val name: String, val size: Long, val modified: Long)
