package com.selmerex.signal.data.pro

/** A queued upload; a dead row is kept with the reason it was given up. */
data class UploadRow(
    val localId: String,
    val payload: String,
    val attempts: Int,
    val nextAt: Long,
    val uploaded: Boolean,
    val serverId: String?,
    val dead: Boolean,
    val deadReason: String?,
)
