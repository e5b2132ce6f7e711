package com.selmerex.signal.pro

/**
 * A place that has become a "local regular": the fingerprint [hash] was
 * observed at [placeId] on [visits] occasions. [origin] records whether the
 * place was user-declared or learned.
 */
data class LocalRegular(
    val placeId: String,
    val hash: String,
    val visits: Int,
    val origin: PlaceKind,
)
