package com.selmerex.signal.pro

/**
 * Context of a watchlist match beyond the target itself: the place it was seen at before
 * ([originPlaceId] + [originLabel]), for how many visits ([visits]), and the place the user is at now
 * ([currentPlaceLabel]).
 */
data class HitContext(
    /** Id of the place the target was seen at before. */
    val originPlaceId: String,
    /** Label of that place ("Your desk"). */
    val originLabel: String,
    /** Learned visit count. */
    val visits: Int,
    /** Current-place phrase — "your current place" or a selected label. */
    val currentPlaceLabel: String = DEFAULT_CURRENT_LABEL,
    /** Whether the origin place was learned or set deliberately. */
    val originKind: PlaceKind = PlaceKind.LEARNED,
) {
    companion object {
        /** Neutral fallback labels. */
        const val DEFAULT_ORIGIN_LABEL = "a known place"
        /**
         * Used as the default of currentPlaceLabel when no place is selected.
         */
        const val DEFAULT_CURRENT_LABEL = "your current place"
    }
}
